/*
 * Defines a two-method Binder callback that reports either one loaded page of a request or an
 * error message. Callers get an instance from PagerCallbackStub.asInterface. Inside the same
 * process this returns the stub object itself. Elsewhere it returns a proxy that writes each call
 * into a Parcel and sends it under transaction code 1 or 2. The stub's onTransact reads the Parcel
 * back and calls the abstract methods that a subclass implements. The codes and the order of
 * arguments must match on both sides.
 */
package app.ui;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PagerCallback extends IInterface {

    public static abstract class PagerCallbackStub extends Binder implements PagerCallback {
        static class PagerCallbackProxy implements PagerCallback {
            /**
             * The remote end that every proxied call is sent to; it is set once, in the
             * constructor.
             */
            private IBinder binder;

            PagerCallbackProxy(IBinder iBinder) {
                this.binder = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.binder;
            }

            @Override
            public void onPageLoaded(int requestID, int page, int total) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The descriptor goes first so the stub's enforceInterface can reject a Parcel
                    // meant for another interface.
                    _data.writeInterfaceToken("com.landalor.spotify.callback.ISpotifyPagerCallback");
                    _data.writeInt(requestID);
                    _data.writeInt(page);
                    _data.writeInt(total);
                    // Flags 0 make this a blocking two-way call; readException then rethrows any
                    // exception that the receiving side wrote into the reply.
                    this.binder.transact(1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Both pooled parcels go back to the pool even when transact or readException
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
                    _data.writeInterfaceToken("com.landalor.spotify.callback.ISpotifyPagerCallback");
                    _data.writeString(message);
                    this.binder.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public PagerCallbackStub() {
            // Registering this object under the descriptor is what lets queryLocalInterface in
            // asInterface find it when caller and receiver share a process.
            attachInterface(this, "com.landalor.spotify.callback.ISpotifyPagerCallback");
        }

        /**
         * A null binder gives null. A local stub is returned as is, so its calls skip parceling.
         * Any other binder is wrapped in a new proxy on each call.
         */
        public static PagerCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface("com.landalor.spotify.callback.ISpotifyPagerCallback");
            if (iin == null || !(iin instanceof PagerCallback)) {
                return new PagerCallbackProxy(binder);
            }
            return (PagerCallback) iin;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("com.landalor.spotify.callback.ISpotifyPagerCallback");
                    // Java evaluates arguments left to right, so the three reads fill requestID,
                    // page and total in the order the proxy wrote them.
                    onPageLoaded(data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("com.landalor.spotify.callback.ISpotifyPagerCallback");
                    onError(data.readString());
                    reply.writeNoException();
                    return true;
                // This value is IBinder.INTERFACE_TRANSACTION; answering with the descriptor lets
                // a remote side ask which interface this binder implements.
                case 1598968902:
                    reply.writeString("com.landalor.spotify.callback.ISpotifyPagerCallback");
                    return true;
                default:
                    // Codes not handled here fall through to Binder, which answers the platform's
                    // own transactions.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void onError(String message) throws RemoteException;

    void onPageLoaded(int requestID, int page, int total) throws RemoteException;
}
