/*
 * Stand-in: the support library's dialog builder under the shrunk name the app was built against.
 * No published jar has this name, so it hands every call on to AlertDialog.Builder.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {

    /** What the callers set directly before the dialog is created. */
    public static class Params {
        public Context a;
        public CharSequence f;
        public CharSequence l;
        public DialogInterface.OnClickListener n;
    }

    public static class a {
        public final Params a = new Params();
        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
            a.a = builder.getContext();
        }

        public a b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** The positive "OK" button. */
        public a a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        public a a(View view) {
            builder.setView(view);
            return this;
        }

        public AlertDialog a() {
            builder.setTitle(a.f);
            if (a.l != null) {
                builder.setNegativeButton(a.l, a.n);
            }
            return builder.create();
        }
    }
}
