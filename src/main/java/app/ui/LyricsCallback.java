/*
 * Reports the result of a request across a binder, either onSuccess with a flag or onError with a
 * message. A receiver subclasses AbstractTokenCallback and implements both methods, and onTransact
 * unpacks each incoming transaction into one of those calls. A sender wraps the binder with
 * asInterface, which gives a Proxy that packs the arguments and transacts them. Both sides must
 * agree on code 1 for success and code 2 for error, and on writing the descriptor before the
 * argument.
 */
package app.ui;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback of the Spotify service with the outcome of a request (success flag), or an error
 * message.
 */
public interface LyricsCallback extends IInterface {

    /**
     * Written first in every request and checked by enforceInterface on receipt, so a binder of a
     * different interface is refused.
     */
    String DESCRIPTOR = "com.landalor.spotify.callback.ISpotifyTokenCallback";

    abstract class AbstractTokenCallback extends Binder implements LyricsCallback {

        static class Proxy implements LyricsCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onSuccess(boolean success) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(success ? 1 : 0);
                    // Code 1 must match the stub's case 1. Flags 0 makes the call wait for the
                    // reply, and readException then rethrows any exception the receiver reported.
                    remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Recycled in finally so the pooled parcels are returned even when transact
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onError(String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(message);
                    remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public AbstractTokenCallback() {
            // Registers this object under the descriptor, so asInterface in the same process
            // returns it directly instead of a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /** The interface behind a binder: the stub itself in this process, else a proxy. */
        public static LyricsCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof LyricsCallback) {
                return (LyricsCallback) iin;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the framework's descriptor query without calling either method.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    // Any nonzero int reads as true, which matches the proxy's 1/0 encoding.
                    onSuccess(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    onError(data.readString());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void onSuccess(boolean success) throws RemoteException;

    void onError(String message) throws RemoteException;
}
