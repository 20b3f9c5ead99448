/*
 * Binder glue for a callback interface used across processes. asInterface takes an IBinder and
 * returns the in-process implementation registered under the descriptor when one exists, otherwise
 * it wraps the binder in a Proxy.
 */
package trusted.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface TrustedWebActivityCallback extends IInterface {
    abstract class Stub extends Binder implements TrustedWebActivityCallback {

        public static TrustedWebActivityCallback asInterface(IBinder binder) {
            // A null binder gives a null interface, not a Proxy.
            if (binder == null) {
                return null;
            }
            final String DESCRIPTOR = "android.support.customtabs.trusted.ITrustedWebActivityCallback";
            IInterface existingInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (existingInterface != null && existingInterface instanceof TrustedWebActivityCallback) {
                return (TrustedWebActivityCallback) existingInterface;
            }
            return new Proxy(binder);
        }

        /**
         * Holds the remote binder and returns it from asBinder; it declares no call methods.
         */
        private static class Proxy implements TrustedWebActivityCallback {

            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
