/*
 * Carries cast receiver events across a process boundary as Binder transactions. Stub.asInterface
 * turns an IBinder into this interface: the Stub itself when the binder is local, otherwise a
 * Proxy. Each Proxy method writes the interface token, then its arguments in a fixed order, and
 * sends them under its own code from 1 to 13. Stub.onTransact reads them back in that order and
 * calls the matching abstract method on a subclass. Both sides must agree on codes, argument order
 * and DESCRIPTOR; otherwise calls reach the wrong method or are rejected.
 */
package app.ui;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.landalor.chromecast.model.ChromecastRemoteTrack;

/**
 * Binder callback through which ChromecastService tells ChromecastManager what the cast receiver
 * does.
 */
public interface ChromecastServiceCallback extends IInterface {

    /**
     * Written as the interface token before each call's arguments and checked by enforceInterface
     * on the receiving side. It is also the key under which the Stub registers itself for
     * queryLocalInterface.
     */
    String DESCRIPTOR = "com.landalor.chromecast.IChromecastServiceCallback";

    /**
     * Subclass this on the receiving side and implement the abstract methods. Its binder is what
     * another process wraps through asInterface.
     */
    abstract class Stub extends Binder implements ChromecastServiceCallback {

        /**
         * Client side, used when the binder belongs to another process; the only state it holds is
         * the remote binder.
         */
        static class Proxy implements ChromecastServiceCallback {
            /**
             * Every transact call goes to this binder; a dead remote surfaces as a RemoteException
             * from transact.
             */
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onError(String message) throws RemoteException {
                // Both parcels come from a pool and are recycled in the finally block, so they are
                // returned even if transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(message);
                    // Flags 0 make the call synchronous: this thread blocks until the remote
                    // onTransact has returned and filled the reply.
                    remote.transact(1, _data, _reply, 0);
                    // Rethrows here an exception the remote side recorded in the reply; when the
                    // remote wrote writeNoException instead, this returns normally.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onDeviceConnected(String routeId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(routeId);
                    // Code 2 must match case 2 in onTransact; renumbering one side alone would
                    // send the route id to another method.
                    remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onDeviceDisconnected() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments, so the parcel carries only the interface token.
                    remote.transact(3, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onTrackEnded() throws RemoteException {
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
            public void onTrackStarted(long duration) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Written as a long, so the Stub must read it with readLong; any other read
                    // would consume the wrong number of bytes.
                    _data.writeLong(duration);
                    remote.transact(5, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onTrackChanged(ChromecastRemoteTrack newTrack) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A leading int marks presence: 1 followed by the track's own fields, or 0
                    // alone for null, which the Stub turns back into a null track.
                    if (newTrack != null) {
                        _data.writeInt(1);
                        newTrack.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    remote.transact(6, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onTrackUnsupported() throws RemoteException {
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
            public void onConnectionStatusChanged(int status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(status);
                    remote.transact(8, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onPlayerStatusChanged(int status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(status);
                    remote.transact(9, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onMasterDeviceIdChanged(boolean isMaster) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Booleans travel as ints, 1 for true and 0 for false; the Stub treats any
                    // non-zero value as true.
                    _data.writeInt(isMaster ? 1 : 0);
                    remote.transact(10, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onApplicationReady(boolean ready) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(ready ? 1 : 0);
                    remote.transact(11, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onSeek(float position) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeFloat(position);
                    remote.transact(12, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onPosition(float position, float duration) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Position is written before duration, and the Stub reads the two floats in
                    // this same order.
                    _data.writeFloat(position);
                    _data.writeFloat(duration);
                    remote.transact(13, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface on it returns the
            // stub itself. asInterface relies on this to skip parceling within one process.
            attachInterface(this, DESCRIPTOR);
        }

        /** The interface behind a binder: the stub itself in this process, else a proxy. */
        public static ChromecastServiceCallback asInterface(IBinder binder) {
            // A null binder yields null rather than a proxy, so callers must check the result.
            if (binder == null) {
                return null;
            }
            // Non-null only when the binder is a local object that attached this descriptor; calls
            // on it are then direct method calls with no Parcel.
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ChromecastServiceCallback) {
                return (ChromecastServiceCallback) iin;
            }
            // Any other binder, typically one from another process, is wrapped so that each call
            // becomes a transaction.
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            // The stub is itself the Binder that receives the transactions.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The framework's descriptor query is answered here, before the switch and without an
            // interface check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case 1:
                    // enforceInterface throws a SecurityException when the token in the parcel
                    // differs from DESCRIPTOR, so a caller built against another interface never
                    // reaches onError.
                    data.enforceInterface(DESCRIPTOR);
                    onError(data.readString());
                    // Lets the Proxy's readException return normally, marking the call as
                    // completed without error.
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    onDeviceConnected(data.readString());
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface(DESCRIPTOR);
                    onDeviceDisconnected();
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface(DESCRIPTOR);
                    onTrackEnded();
                    reply.writeNoException();
                    return true;
                case 5:
                    data.enforceInterface(DESCRIPTOR);
                    onTrackStarted(data.readLong());
                    reply.writeNoException();
                    return true;
                case 6:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the presence int first. Only when it is non-zero does CREATOR rebuild
                    // the track from the bytes that follow; otherwise the method receives null.
                    onTrackChanged((0 != data.readInt() ? ChromecastRemoteTrack.CREATOR.createFromParcel(data) : null));
                    reply.writeNoException();
                    return true;
                case 7:
                    data.enforceInterface(DESCRIPTOR);
                    onTrackUnsupported();
                    reply.writeNoException();
                    return true;
                case 8:
                    data.enforceInterface(DESCRIPTOR);
                    onConnectionStatusChanged(data.readInt());
                    reply.writeNoException();
                    return true;
                case 9:
                    data.enforceInterface(DESCRIPTOR);
                    onPlayerStatusChanged(data.readInt());
                    reply.writeNoException();
                    return true;
                case 10:
                    data.enforceInterface(DESCRIPTOR);
                    // Any non-zero int counts as true, matching the 1 the Proxy writes.
                    onMasterDeviceIdChanged(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case 11:
                    data.enforceInterface(DESCRIPTOR);
                    onApplicationReady(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case 12:
                    data.enforceInterface(DESCRIPTOR);
                    onSeek(data.readFloat());
                    reply.writeNoException();
                    return true;
                case 13:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the first float read is the
                    // position and the second the duration, matching the Proxy's write order.
                    onPosition(data.readFloat(), data.readFloat());
                    reply.writeNoException();
                    return true;
                default:
                    // Codes outside 1 to 13 go to Binder, which handles the framework's own codes
                    // and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    /**
     * Transaction 1. The message may be null, since writeString and readString carry null through.
     */
    void onError(String message) throws RemoteException;

    /**
     * Transaction 2, carrying the route id as a string.
     */
    void onDeviceConnected(String routeId) throws RemoteException;

    void onDeviceDisconnected() throws RemoteException;

    void onTrackEnded() throws RemoteException;

    /**
     * Transaction 5. The duration is a long, while onSeek and onPosition use floats.
     */
    void onTrackStarted(long duration) throws RemoteException;

    /**
     * Transaction 6; newTrack may be null.
     */
    void onTrackChanged(ChromecastRemoteTrack newTrack) throws RemoteException;

    void onTrackUnsupported() throws RemoteException;

    /**
     * Transaction 8; the status int is passed through unchanged, as in transaction 9.
     */
    void onConnectionStatusChanged(int status) throws RemoteException;

    void onPlayerStatusChanged(int status) throws RemoteException;

    /**
     * Transactions 10 and 11 each carry a single boolean, sent as an int.
     */
    void onMasterDeviceIdChanged(boolean isMaster) throws RemoteException;

    void onApplicationReady(boolean ready) throws RemoteException;

    /** The receiver seeked or changed its volume; the state is to be read again. */
    void onSeek(float position) throws RemoteException;

    /** Where the receiver plays, in seconds. */
    void onPosition(float position, float duration) throws RemoteException;
}
