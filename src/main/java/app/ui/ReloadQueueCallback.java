/*
 * Defines a Binder callback for a queue reload. onResult carries an int progress value and
 * onFinished carries a success flag. The proxy from ReloadQueueCallbackStub.asInterface sends
 * onFinished as transaction 1 and onResult as transaction 2, each blocking until the receiver
 * returns. The stub's onTransact maps the codes back and calls the subclass. A boolean crosses the
 * process boundary as an int.
 */
package app.ui;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ReloadQueueCallback extends IInterface {

    public static abstract class ReloadQueueCallbackStub extends Binder implements ReloadQueueCallback {
        static class ReloadQueueCallbackProxy implements ReloadQueueCallback {
            /**
             * The remote binder that both calls are sent through.
             */
            private IBinder binder;

            ReloadQueueCallbackProxy(IBinder iBinder) {
                this.binder = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.binder;
            }

            @Override
            public void onFinished(boolean success) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.landalor.spotify.callback.ISpotifyReloadQueueCallback");
                    // Parcel has no plain boolean write here, so true goes as 1 and false as 0.
                    _data.writeInt(success?1:0);
                    this.binder.transact(1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onResult(final int progress) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.landalor.spotify.callback.ISpotifyReloadQueueCallback");
                    _data.writeInt(progress);
                    // onResult uses code 2 and onFinished uses code 1; renumbering only one side
                    // would make the receiver run the other callback.
                    this.binder.transact(2, _data, _reply, 0);
                    // Rethrows an exception the receiver reported; otherwise the call returns
                    // after the receiver has finished.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public ReloadQueueCallbackStub() {
            attachInterface(this, "com.landalor.spotify.callback.ISpotifyReloadQueueCallback");
        }

        /**
         * Returns null for a null binder; a local stub is returned directly so calls skip
         * parceling, and other binders get a new proxy.
         */
        public static ReloadQueueCallback asInterface(IBinder binder) {

            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface("com.landalor.spotify.callback.ISpotifyReloadQueueCallback");
            if (iin == null || !(iin instanceof ReloadQueueCallback)) {
                return new ReloadQueueCallbackProxy(binder);
            }
            return (ReloadQueueCallback) iin;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("com.landalor.spotify.callback.ISpotifyReloadQueueCallback");
                    // Any nonzero int reads as true, so the 1/0 written by the proxy round-trips
                    // exactly.
                    onFinished(0 != data.readInt() ? true : false);
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("com.landalor.spotify.callback.ISpotifyReloadQueueCallback");
                    // The progress value arrives exactly as the sender's int; no range is checked
                    // on either side.
                    onResult(data.readInt());
                    reply.writeNoException();
                    return true;
                case 1598968902:
                    // IBinder.INTERFACE_TRANSACTION; the reply names this interface.
                    reply.writeString("com.landalor.spotify.callback.ISpotifyReloadQueueCallback");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void onFinished(boolean success) throws RemoteException;

    void onResult(int progress) throws RemoteException;
}
