/*
 * Binder interface for passing a loaded track list, or a message, between processes. The stub
 * turns incoming transactions into calls to the two abstract methods. The Proxy turns those same
 * calls into transactions on a remote binder. asInterface picks the local stub or a proxy. Proxy
 * and stub must agree on the codes 1 and 2 and on the argument order.
 */
package app.ui;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.landalor.spotify.model.SpotifyTrack;
import java.util.List;

/**
 * Binder callback of the Spotify service with a list of loaded tracks, or a message when they could
 * not be loaded.
 */
public interface TracksCallback extends IInterface {

    String DESCRIPTOR = "com.landalor.spotify.callback.ISpotifyTracksCallback";

    abstract class TracksCallbackStub extends Binder implements TracksCallback {

        /**
         * Runs on the caller's side: each call is packed into a Parcel and sent over the remote
         * binder.
         */
        static class Proxy implements TracksCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void notifyTracksLoaded(List<SpotifyTrack> tracks) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token is checked by enforceInterface on the receiving side. A mismatch
                    // there throws instead of dispatching.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeTypedList(tracks);
                    // Flags 0 make this a blocking call that waits for the reply. readException
                    // then rethrows any exception the receiver wrote.
                    remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Both parcels are recycled in finally, so they go back to the pool even when
                    // transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void notifyMessage(String message) throws RemoteException {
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

        public TracksCallbackStub() {
            // Registering the stub under DESCRIPTOR lets queryLocalInterface return it within the
            // same process, so asInterface skips the proxy there.
            attachInterface(this, DESCRIPTOR);
        }

        /** The interface behind a binder: the stub itself in this process, else a proxy. */
        public static TracksCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof TracksCallback) {
                return (TracksCallback) iin;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // This answers the framework's descriptor query before any code is dispatched.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    // This rebuilds the list with SpotifyTrack.CREATOR, matching the
                    // writeTypedList on the proxy side.
                    notifyTracksLoaded(data.createTypedArrayList(SpotifyTrack.CREATOR));
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    notifyMessage(data.readString());
                    reply.writeNoException();
                    return true;
                default:
                    // Unknown codes go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void notifyTracksLoaded(List<SpotifyTrack> tracks) throws RemoteException;

    void notifyMessage(String message) throws RemoteException;
}
