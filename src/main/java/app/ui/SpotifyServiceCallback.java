/*
 * Carries nine player-event notifications across a binder, from the sending process to an
 * implementation in the receiving one. A sender gets a SpotifyServiceCallback through asInterface,
 * which returns the local stub when the binder lives in this process and otherwise wraps it in
 * Proxy. Each Proxy method writes the interface token and any argument into a pooled Parcel, sends
 * it under a fixed code from 1 to 9, and rethrows any exception reported in the reply.
 * ServiceCallbackStub.onTransact reads the same code, checks the token, unpacks the argument in
 * the same order and calls the matching method. Proxy and onTransact must agree on every code and
 * argument layout, or calls reach the wrong method or misread data.
 */
package app.ui;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.landalor.spotify.model.SpotifyTrack;

/**
 * Binder callback through which the Spotify service tells its clients what the player does.
 */
public interface SpotifyServiceCallback extends IInterface {

    /**
     * Written as the first item of every proxy call and checked by enforceInterface on receipt, so
     * both sides must hold the identical string; it is also the key used by attachInterface and
     * queryLocalInterface.
     */
    String DESCRIPTOR = "com.landalor.spotify.callback.ISpotifyServiceCallback";

    /**
     * Receiving side: a subclass supplies the nine notification methods, and the binder runtime
     * feeds incoming calls to onTransact.
     */
    abstract class ServiceCallbackStub extends Binder implements SpotifyServiceCallback {

        /**
         * Sending side: holds only the remote binder and turns each method call into one
         * transaction on it.
         */
        static class Proxy implements SpotifyServiceCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void notifyTrackChanged(SpotifyTrack track) throws RemoteException {
                // Both parcels come from a pool, and the finally block returns them even when
                // transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A leading int marks presence: 1 followed by the track's fields, or 0 alone,
                    // so a null track arrives as null because case 1 skips the CREATOR when it
                    // reads 0.
                    if (track != null) {
                        _data.writeInt(1);
                        track.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags 0 make the call synchronous, so the sender blocks until the receiver's
                    // method returns.
                    remote.transact(1, _data, _reply, 0);
                    // Rethrows an exception the receiver recorded in the reply; after
                    // writeNoException on the other side it returns normally.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void notifyPlaybackStarted() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments follow the token, matching case 2, which reads nothing after
                    // enforceInterface.
                    remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void notifyPlaybackPaused() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(3, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void notifyPlaybackStopped() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(4, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void notifyPlaybackResumed() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(5, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void notifyQueueEnded() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(6, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void notifyBufferingStarted() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(7, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void notifyBufferingEnded() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(8, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void notifyPositionChanged(int position) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A primitive needs no presence marker; case 9 reads it back with a single
                    // readInt.
                    _data.writeInt(position);
                    remote.transact(9, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Registering this object under the descriptor lets queryLocalInterface in the same
         * process find it, so asInterface can skip the parcel path.
         */
        public ServiceCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The interface behind a binder: the stub itself in this process, else a proxy. */
        public static SpotifyServiceCallback asInterface(IBinder binder) {
            // A null binder gives a null interface instead of a Proxy around nothing.
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            // In-process the stub is returned as is, so calls run as plain method calls on it with
            // no parcels and no transaction codes.
            if (iin instanceof SpotifyServiceCallback) {
                return (SpotifyServiceCallback) iin;
            }
            // Any other binder is assumed to belong to another process and is reached through
            // transactions.
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the standard interface query with the descriptor before any notification
            // code is considered.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case 1:
                    // The token precedes the arguments in the parcel, so it must be checked and
                    // consumed before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the presence marker first: for example, a parcel of token then 0 calls
                    // notifyTrackChanged(null), while token then 1 then track fields rebuilds the
                    // track.
                    notifyTrackChanged((0 != data.readInt() ? SpotifyTrack.CREATOR.createFromParcel(data) : null));
                    // Written only after the handler returns, which lets the sender's
                    // readException return normally.
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    notifyPlaybackStarted();
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface(DESCRIPTOR);
                    notifyPlaybackPaused();
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface(DESCRIPTOR);
                    notifyPlaybackStopped();
                    reply.writeNoException();
                    return true;
                case 5:
                    data.enforceInterface(DESCRIPTOR);
                    notifyPlaybackResumed();
                    reply.writeNoException();
                    return true;
                case 6:
                    data.enforceInterface(DESCRIPTOR);
                    notifyQueueEnded();
                    reply.writeNoException();
                    return true;
                case 7:
                    data.enforceInterface(DESCRIPTOR);
                    notifyBufferingStarted();
                    reply.writeNoException();
                    return true;
                case 8:
                    data.enforceInterface(DESCRIPTOR);
                    notifyBufferingEnded();
                    reply.writeNoException();
                    return true;
                case 9:
                    data.enforceInterface(DESCRIPTOR);
                    notifyPositionChanged(data.readInt());
                    reply.writeNoException();
                    return true;
                default:
                    // Codes outside 1 to 9 go to Binder's own handling rather than to any
                    // notification method.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    /**
     * Declared in the order of their transaction codes, from 1 for this method to 9 for
     * notifyPositionChanged.
     */
    void notifyTrackChanged(SpotifyTrack track) throws RemoteException;

    void notifyPlaybackStarted() throws RemoteException;

    void notifyPlaybackPaused() throws RemoteException;

    void notifyPlaybackStopped() throws RemoteException;

    void notifyPlaybackResumed() throws RemoteException;

    void notifyQueueEnded() throws RemoteException;

    void notifyBufferingStarted() throws RemoteException;

    /** Also asks a client for a fresh access token. */
    void notifyBufferingEnded() throws RemoteException;

    /**
     * Sent as a bare int under code 9; the code does not limit its range, so any int value passes
     * through unchanged.
     */
    void notifyPositionChanged(int position) throws RemoteException;
}
