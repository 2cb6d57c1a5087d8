/*
 * Defines a Binder callback that hands a list of playlists, or an error message, to an
 * implementation of onPlaylistsReceived and onError. PlaylistsCallbackStub.asInterface picks
 * either the local stub or a proxy. The proxy writes the list as a typed list under code 1, or the
 * message under code 2, and blocks until the call returns. The stub's onTransact rebuilds the list
 * with the playlist CREATOR and invokes the subclass. Both sides must use the same codes and the
 * same Parcel layout.
 */
package app.ui;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.landalor.spotify.model.SpotifyPlaylist;

import java.util.List;

public interface PlaylistsCallback extends IInterface {

    public static abstract class PlaylistsCallbackStub extends Binder implements PlaylistsCallback {
        static class PlaylistsCallbackProxy implements PlaylistsCallback {
            private IBinder binder;

            PlaylistsCallbackProxy(IBinder iBinder) {
                this.binder = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.binder;
            }

            @Override
            public void onPlaylistsReceived(List<SpotifyPlaylist> result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.landalor.spotify.callback.ISpotifyPlaylistsCallback");
                    // writeTypedList stores the size and then each element; a null list is written
                    // as size -1, which createTypedArrayList turns back into null on the receiving
                    // side.
                    _data.writeTypedList(result);
                    // Code 1 selects onPlaylistsReceived in onTransact; flags 0 make the call wait
                    // for the reply.
                    this.binder.transact(1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Recycled in finally so both pooled parcels are released on every path.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onError(String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.landalor.spotify.callback.ISpotifyPlaylistsCallback");
                    _data.writeString(message);
                    this.binder.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public PlaylistsCallbackStub() {
            attachInterface(this, "com.landalor.spotify.callback.ISpotifyPlaylistsCallback");
        }

        /**
         * Returns null for a null binder, and otherwise the local stub or a new proxy.
         */
        public static PlaylistsCallback asInterface(IBinder binder) {

            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface("com.landalor.spotify.callback.ISpotifyPlaylistsCallback");
            if (iin == null || !(iin instanceof PlaylistsCallback)) {
                return new PlaylistsCallbackProxy(binder);
            }
            // When the local stub is returned, no Parcel is involved, so the implementation
            // receives the caller's own List object rather than a rebuilt one.
            return (PlaylistsCallback) iin;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("com.landalor.spotify.callback.ISpotifyPlaylistsCallback");
                    // Each element is rebuilt through SpotifyPlaylist.CREATOR into a new
                    // ArrayList.
                    onPlaylistsReceived(data.createTypedArrayList(SpotifyPlaylist.CREATOR));
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("com.landalor.spotify.callback.ISpotifyPlaylistsCallback");
                    // The message may be null; readString returns null when the proxy wrote null.
                    onError(data.readString());
                    reply.writeNoException();
                    return true;
                case 1598968902:
                    // IBinder.INTERFACE_TRANSACTION, answered with the descriptor.
                    reply.writeString("com.landalor.spotify.callback.ISpotifyPlaylistsCallback");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void onPlaylistsReceived(List<SpotifyPlaylist> list) throws RemoteException;

    void onError(String message) throws RemoteException;
}
