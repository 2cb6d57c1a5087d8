/*
 * Defines a Binder callback that delivers one playlist or an error message to an implementation of
 * onPlaylistReceived and onError. Callers wrap a binder with PlaylistCallbackStub.asInterface. A
 * proxy writes each call into a Parcel under transaction code 1 or 2. The stub's onTransact
 * rebuilds the arguments and dispatches to the subclass. A playlist travels as a presence flag
 * followed by its own Parcelable form, so a null playlist arrives as null.
 */
package app.ui;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.landalor.spotify.model.SpotifyPlaylist;

public interface PlaylistCallback extends IInterface {

    public static abstract class PlaylistCallbackStub extends Binder implements PlaylistCallback {
        static class PlaylistCallbackProxy implements PlaylistCallback {
            /**
             * The remote end that both proxied methods send to; it is fixed by the constructor.
             */
            private IBinder binder;

            PlaylistCallbackProxy(IBinder iBinder) {
                this.binder = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.binder;
            }

            @Override
            public void onPlaylistReceived(SpotifyPlaylist result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.landalor.spotify.callback.ISpotifyPlaylistCallback");
                    // Writes 1 and then the playlist's fields, or only 0 for null; onTransact
                    // reads the flag first, so both sides must keep this layout.
                    if (result != null) {
                        _data.writeInt(1);
                        result.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Blocks until the receiver returns; readException rethrows anything the
                    // receiver reported in the reply.
                    this.binder.transact(1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when the
                    // transaction fails.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onError(String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.landalor.spotify.callback.ISpotifyPlaylistCallback");
                    _data.writeString(message);
                    this.binder.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public PlaylistCallbackStub() {
            attachInterface(this, "com.landalor.spotify.callback.ISpotifyPlaylistCallback");
        }

        /**
         * Returns null for a null binder. It returns the registered stub when the binder is local,
         * and otherwise a fresh proxy that parcels every call.
         */
        public static PlaylistCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface("com.landalor.spotify.callback.ISpotifyPlaylistCallback");
            if (iin == null || !(iin instanceof PlaylistCallback)) {
                return new PlaylistCallbackProxy(binder);
            }
            return (PlaylistCallback) iin;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // Throws if the leading descriptor differs, so a Parcel for another interface
                    // is not misread as a playlist.
                    data.enforceInterface("com.landalor.spotify.callback.ISpotifyPlaylistCallback");
                    // A zero flag yields null without touching CREATOR; otherwise CREATOR reads
                    // the fields back in the order writeToParcel wrote them.
                    onPlaylistReceived(0 != data.readInt() ? SpotifyPlaylist.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("com.landalor.spotify.callback.ISpotifyPlaylistCallback");
                    onError(data.readString());
                    reply.writeNoException();
                    return true;
                // IBinder.INTERFACE_TRANSACTION: the reply names the interface this binder
                // implements.
                case 1598968902:
                    reply.writeString("com.landalor.spotify.callback.ISpotifyPlaylistCallback");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void onError(String message) throws RemoteException;

    void onPlaylistReceived(SpotifyPlaylist spotifyPlaylist) throws RemoteException;
}
