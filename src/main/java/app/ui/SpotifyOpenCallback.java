/*
 * Carries the result of opening tracks across a binder. A caller in another process uses Proxy,
 * which writes an interface token and one int into a Parcel and transacts code 1 for onOpened or
 * code 2 for onErrorCode. The receiving SpotifyOpenCallbackStub checks the token in onTransact,
 * reads the int back and calls the matching abstract method. When the binder lives in the same
 * process, asInterface hands back the stub itself, so those calls skip parcelling. The transaction
 * codes and the order of writes in Proxy must match the reads in onTransact exactly.
 */
package app.ui;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback of the Spotify service once a playlist or a list of tracks was opened in the
 * player (whether it is ready to play), or an error code.
 */
public interface SpotifyOpenCallback extends IInterface {

    /**
     * Written first into every outgoing Parcel and checked by enforceInterface on arrival; it is
     * also the answer to INTERFACE_TRANSACTION, so both sides must use the identical string.
     */
    String DESCRIPTOR = "com.landalor.spotify.callback.ISpotifyOpenCallback";

    abstract class SpotifyOpenCallbackStub extends Binder implements SpotifyOpenCallback {

        static class Proxy implements SpotifyOpenCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onOpened(boolean isReady) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The boolean travels as an int, 1 for true and 0 for false; onTransact turns
                    // any nonzero value back into true.
                    _data.writeInt(isReady ? 1 : 0);
                    // Flags 0 make this a two-way call: the caller blocks until the stub returns,
                    // and readException rethrows an exception the stub wrote into the reply.
                    remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Both parcels come from a pool and go back to it in finally, even when
                    // transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onErrorCode(int statusCode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(statusCode);
                    remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public SpotifyOpenCallbackStub() {
            // Registers this object under DESCRIPTOR, so that queryLocalInterface in asInterface
            // finds it for callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /** The interface behind a binder: the stub itself in this process, else a proxy. */
        public static SpotifyOpenCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof SpotifyOpenCallback) {
                return (SpotifyOpenCallback) iin;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Descriptor queries from the binder framework are answered before the method codes
            // are looked at.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    onOpened(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    onErrorCode(data.readInt());
                    reply.writeNoException();
                    return true;
                default:
                    // Codes other than 1 and 2 go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void onOpened(boolean isReady) throws RemoteException;

    void onErrorCode(int statusCode) throws RemoteException;
}
