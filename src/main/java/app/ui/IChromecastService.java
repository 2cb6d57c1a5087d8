/*
 * Lets a client process drive a cast playback service through Android binder calls. The client can
 * connect to a cast device, queue a local track, control playback, volume and the service's
 * foreground notification, and read back player state. Proxy is the client half: it writes each
 * call's arguments into a Parcel, sends it with a transaction code and reads the reply. Stub is
 * the service half: its onTransact reads the same Parcel back and calls the matching abstract
 * method on the subclass. asInterface chooses between the two, and both sides must agree on
 * DESCRIPTOR, the transaction codes and the field order inside each Parcel.
 */
package app.ui;

import android.app.Notification;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.google.android.gms.cast.CastDevice;
import com.landalor.chromecast.model.ChromecastLocalTrack;
import com.landalor.chromecast.model.ChromecastRemoteTrack;

/**
 * Binder contract between the UI and the cast playback service. Each call is a blocking
 * cross-process transaction, so every method can throw RemoteException when the service process
 * dies.
 */
public interface IChromecastService extends IInterface {
	/**
	 * The int id travels with the callback binder. unregisterCallback sends the id alone, so a
	 * caller must keep the id it registered with to remove that callback later.
	 */
	void registerCallback(int nCallbackId, ChromecastServiceCallback callback) throws RemoteException;
	void startForeground(int notificationId, Notification notification) throws RemoteException;
	/**
	 * The device may be null and crosses as a 0 flag. The string may also be null, since
	 * Parcel.writeString and readString carry null through unchanged.
	 */
	void connect(CastDevice device, String saveNameOnSuccess) throws RemoteException;

	/**
	 * A null track is allowed and arrives at the service as null, through the presence flag
	 * written by the proxy.
	 */
	void enqueue(ChromecastLocalTrack prepareTrack) throws RemoteException;
	void startLoading() throws RemoteException;
	void stopTrack() throws RemoteException;
	void stop() throws RemoteException;
	void play() throws RemoteException;
	void pause() throws RemoteException;
	
	/**
	 * The argument crosses the binder as a 4-byte float. getPosition and getDuration below return
	 * longs, and nothing in this interface converts between the two.
	 */
	void seekTo(float fSeconds) throws RemoteException;
	/**
	 * The volume is returned as a float and read with readFloat, matching writeFloat in
	 * onTransact.
	 */
	float getVolume() throws RemoteException;
	void unregisterCallback(int nCallbackId) throws RemoteException;
	/**
	 * The boolean result crosses as an int, 1 for true and 0 for false.
	 */
	boolean isVideoTrack() throws RemoteException;
	void stopForeground(boolean bRemoveNotification) throws RemoteException;
	
	/**
	 * The boolean result is encoded as 1 or 0 in the reply. Its meaning is decided by the service
	 * implementation.
	 */
	boolean increaseVolume() throws RemoteException;
	boolean isTrackLoaded() throws RemoteException;
	boolean isBuffering() throws RemoteException;
	boolean decreaseVolume() throws RemoteException;
	/**
	 * May return null, because the reply string is written and read with writeString and
	 * readString.
	 */
	String getDeviceFriendlyName() throws RemoteException;
	long getPosition() throws RemoteException;
	long getDuration() throws RemoteException;
	/**
	 * The int is passed through as the service returned it, with no mapping on either side.
	 */
	int getLoadState() throws RemoteException;
	/**
	 * The int is passed through unchanged, just as getLoadState does.
	 */
	int getPlayerState() throws RemoteException;
	/**
	 * Returns null when the service has no track. The reply carries a 0 flag and no track body in
	 * that case.
	 */
	ChromecastRemoteTrack getCurrentTrack() throws RemoteException;
	
	/**
	 * Abstract because it declares none of the interface methods. A service subclasses it,
	 * implements them, and hands the Stub out as its binder; incoming transactions then become
	 * direct calls on that subclass.
	 */
	public static abstract class Stub extends Binder implements IChromecastService {
		/**
		 * Client-side half of the contract. The order of writes in each method must match the
		 * order of reads in Stub.onTransact for the same code, or the service reads garbage.
		 */
		static class Proxy implements IChromecastService {
		    /**
		     * The binder of the service in the other process. Every Proxy method transacts on it
		     * and on nothing else.
		     */
		    private IBinder remote;
		
		    /**
		     * asInterface builds one of these when the binder does not belong to the calling
		     * process.
		     */
		    Proxy(IBinder remote) {
		        this.remote = remote;
		    }
		
		    /**
		     * Hands back the wrapped remote binder, not the proxy, because the proxy is not itself
		     * a Binder.
		     */
		    public IBinder asBinder()
		    {
		        return remote;
		    }
		
		    @Override
		    public void registerCallback(int nCallbackId, ChromecastServiceCallback callback) throws RemoteException {
		        // Both parcels come from the framework pool and are returned in the finally block
		        // even when transact or readException throws.
		        Parcel _data = Parcel.obtain();
		        Parcel _reply = Parcel.obtain();
		        
		        try {
		        	// The token is checked by enforceInterface on the service side. A mismatch
		        	// makes the call fail instead of being dispatched.
		        	_data.writeInterfaceToken(DESCRIPTOR);
		        	// The id is written right after the token. Service-side, onTransact reads it
		        	// with readInt before readStrongBinder.
		        	_data.writeInt(nCallbackId);
		            // A null callback travels as a null binder, so the service receives no binder
		            // to call back.
		            _data.writeStrongBinder((callback != null)? callback.asBinder() : null);
		            // Flag 0 is a synchronous call: the thread blocks until the service has
		            // written the reply.
		            remote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
		            // Rethrows any exception the service wrote into the reply. It must come before
		            // reading a return value, because the exception header comes first in the
		            // reply.
		            _reply.readException();
		        } finally {
		            _reply.recycle();
		            _data.recycle();
		        }
		    }
		    @Override
		    public void unregisterCallback(int nCallbackId) throws RemoteException {
		        // Unregistering sends only the token and the id. No binder crosses, so the service
		        // has only the id to find the registration by.
		        Parcel _data = Parcel.obtain();
		        Parcel _reply = Parcel.obtain();
		        
		        try {
		        	_data.writeInterfaceToken(DESCRIPTOR);
		        	_data.writeInt(nCallbackId);
		            // A synchronous call, so the caller waits until the service has handled the
		            // removal.
		            remote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
		            _reply.readException();
		        } finally {
		            _reply.recycle();
		            _data.recycle();
		        }
		    }
		    @Override
		    public void connect(CastDevice device, String saveNameOnSuccess) throws RemoteException {
		        Parcel _data = Parcel.obtain();
		        Parcel _reply = Parcel.obtain();
		        
		        try {
		        	_data.writeInterfaceToken(DESCRIPTOR);
		        	// The leading int is a presence flag: 1 means a parcelled device follows and 0
		        	// means null. The service reads this flag before deciding whether to unparcel.
		        	if (device!=null) {
			            _data.writeInt(1);
			            // Flag 0 marks the device as an argument. Contrast getCurrentTrack's
			            // reply, where the service passes PARCELABLE_WRITE_RETURN_VALUE.
			            device.writeToParcel(_data, 0);
		        	} else {
		        		_data.writeInt(0);
		        	}
		        	// Written after the device, so the service reads it after the optional device
		        	// block.
		        	_data.writeString(saveNameOnSuccess);
		            // For example, connect(null, "x") sends the token, then int 0, then "x". The
		            // service then calls connect(null, "x").
		            remote.transact(Stub.TRANSACTION_connect, _data, _reply, 0);
		            _reply.readException();
		        } finally {
		            _reply.recycle();
		            _data.recycle();
		        }
		    }
		    @Override
		    public void stop() throws RemoteException {
		        // Calls without arguments send only the interface token. The reply is still read,
		        // so an exception written by the service surfaces here.
		        Parcel _data = Parcel.obtain();
		        Parcel _reply = Parcel.obtain();
		        
		        try {
		        	_data.writeInterfaceToken(DESCRIPTOR);
		            // A blocking call, like all the others in this proxy. Calling it from the main
		            // thread waits on the service process.
		            remote.transact(Stub.TRANSACTION_stop, _data, _reply, 0);
		            _reply.readException();
		        } finally {
		            _reply.recycle();
		            _data.recycle();
		        }
		    }
		    @Override
		    public void play() throws RemoteException {
		        Parcel _data = Parcel.obtain();
		        Parcel _reply = Parcel.obtain();
		        
		        try {
		        	_data.writeInterfaceToken(DESCRIPTOR);
		            // Same shape as stop: token only, a synchronous transact, then readException.
		            remote.transact(Stub.TRANSACTION_play, _data, _reply, 0);
		            _reply.readException();
		        } finally {
		            _reply.recycle();
		            _data.recycle();
		        }
		    }
		    @Override
		    public void pause() throws RemoteException {
		        Parcel _data = Parcel.obtain();
		        Parcel _reply = Parcel.obtain();
		        
		        try {
		        	_data.writeInterfaceToken(DESCRIPTOR);
		            // Same token-only shape as stop and play.
		            remote.transact(Stub.TRANSACTION_pause, _data, _reply, 0);
		            _reply.readException();
		        } finally {
		            _reply.recycle();
		            _data.recycle();
		        }
		    }
		    @Override
		    public void startLoading() throws RemoteException {
		        Parcel _data = Parcel.obtain();
		        Parcel _reply = Parcel.obtain();
		        
		        try {
		        	_data.writeInterfaceToken(DESCRIPTOR);
		            // Same token-only shape; what loading means is decided by the service
		            // implementation.
		            remote.transact(Stub.TRANSACTION_startLoading, _data, _reply, 0);
		            _reply.readException();
		        } finally {
		            _reply.recycle();
		            _data.recycle();
		        }
		    }
		    @Override
		    public void stopTrack() throws RemoteException {
		        Parcel _data = Parcel.obtain();
		        Parcel _reply = Parcel.obtain();
		        
		        try {
		        	_data.writeInterfaceToken(DESCRIPTOR);
		            // Same token-only shape as stop, but it carries its own transaction code, so
		            // the service can tell the two apart.
		            remote.transact(Stub.TRANSACTION_stopTrack, _data, _reply, 0);
		            _reply.readException();
		        } finally {
		            _reply.recycle();
		            _data.recycle();
		        }
		    }
		    @Override
		    public void seekTo(float fSeconds) throws RemoteException {
		        Parcel _data = Parcel.obtain();
		        Parcel _reply = Parcel.obtain();
		        
		        try {
		        	_data.writeInterfaceToken(DESCRIPTOR);
		            // Example: seekTo(12.5f) writes the token and then 12.5f. onTransact reads it
		            // back with readFloat and calls seekTo(12.5f). A double written on one side
		            // only would shift every later read.
		            _data.writeFloat(fSeconds);
		            remote.transact(Stub.TRANSACTION_seekTo, _data, _reply, 0);
		            _reply.readException();
		        } finally {
		            _reply.recycle();
		            _data.recycle();
		        }
		    }
		    @Override
		    public void enqueue(ChromecastLocalTrack prepareTrack) throws RemoteException {
		        Parcel _data = Parcel.obtain();
		        Parcel _reply = Parcel.obtain();
		        
		        try {
		        	_data.writeInterfaceToken(DESCRIPTOR);
		        	// Same 1/0 presence-flag convention as connect, so a null track reaches the
		        	// service as null.
		        	if (prepareTrack!=null) {
			            _data.writeInt(1);
			            // The track writes its own fields through its writeToParcel.
			            // ChromecastLocalTrack.CREATOR on the service side must read them back in
			            // the same order.
			            prepareTrack.writeToParcel(_data, 0);
		        	} else {
		        		_data.writeInt(0);
		        	}
		            remote.transact(Stub.TRANSACTION_enqueue, _data, _reply, 0);
		            _reply.readException();
		        } finally {
		            _reply.recycle();
		            _data.recycle();
		        }
		    }
		    @Override
		    public void startForeground(int notificationId, Notification notification) throws RemoteException {
		        Parcel _data = Parcel.obtain();
		        Parcel _reply = Parcel.obtain();
		        
		        try {
		        	_data.writeInterfaceToken(DESCRIPTOR);
		        	// The id precedes the notification's presence flag. onTransact reads them in
		        	// the same order.
		        	_data.writeInt(notificationId);
		        	if (notification!=null) {
			            _data.writeInt(1);
		            	// The notification is parcelled whole, so its contents are rebuilt in the
		            	// service process by Notification.CREATOR.
		            	notification.writeToParcel(_data, 0);
		        	} else {
		        		_data.writeInt(0);
		        	}
		            // Example: startForeground(7, n) sends the token, 7, 1 and then the
		            // notification's fields.
		            remote.transact(Stub.TRANSACTION_startForeground, _data, _reply, 0);
		            _reply.readException();
		        } finally {
		            _reply.recycle();
		            _data.recycle();
		        }
		    }
		    @Override
		    public void stopForeground(boolean bRemoveNotification) throws RemoteException {
		        Parcel _data = Parcel.obtain();
		        Parcel _reply = Parcel.obtain();
		        
		        try {
		        	_data.writeInterfaceToken(DESCRIPTOR);
		        	// Booleans cross the binder as ints. The service treats any non-zero value as
		        	// true.
		        	_data.writeInt(bRemoveNotification? 1 : 0);
		            remote.transact(Stub.TRANSACTION_stopForeground, _data, _reply, 0);
		            _reply.readException();
		        } finally {
		            _reply.recycle();
		            _data.recycle();
		        }
		    }

		    @Override
		    public int getPlayerState() throws RemoteException {
		    	// This initial value is never returned on failure, because readException or
		    	// transact throws first. It only satisfies definite assignment.
		    	int     nResult = 0;
		        Parcel  _data   = Parcel.obtain();
		        Parcel  _reply  = Parcel.obtain();
		        
		        try {
		        	_data.writeInterfaceToken(DESCRIPTOR);
		            remote.transact(Stub.TRANSACTION_getPlayerState, _data, _reply, 0);
		            _reply.readException();
		            // The value is read only after readException, matching the service writing
		            // writeNoException before writeInt.
		            nResult =_reply.readInt();
		        } finally {
		            _reply.recycle();
		            _data.recycle();
		        }
		        return nResult;
		    }
		    @Override
		    public int getLoadState() throws RemoteException {
		    	// Same read pattern as getPlayerState: readException first, then one int.
		    	int     nResult = 0;
		        Parcel  _data   = Parcel.obtain();
		        Parcel  _reply  = Parcel.obtain();
 		        
		        try {
		        	_data.writeInterfaceToken(DESCRIPTOR);
		            remote.transact(Stub.TRANSACTION_getLoadState, _data, _reply, 0);
		            _reply.readException();
		            nResult =_reply.readInt();
		        } finally {
		            _reply.recycle();
		            _data.recycle();
		        }
		        return nResult;
		    }
		    @Override
		    public float getVolume() throws RemoteException {
		    	// The initial 0 is only there for definite assignment. readFloat pairs with
		    	// writeFloat in the service's getVolume case.
		    	float   nResult = 0;
		        Parcel  _data   = Parcel.obtain();
		        Parcel  _reply  = Parcel.obtain();
		        
		        try {
		        	_data.writeInterfaceToken(DESCRIPTOR);
		            remote.transact(Stub.TRANSACTION_getVolume, _data, _reply, 0);
		            _reply.readException();
		            nResult =_reply.readFloat();
		        } finally {
		            _reply.recycle();
		            _data.recycle();
		        }
		        return nResult;
		    }
		    @Override
		    public ChromecastRemoteTrack getCurrentTrack() throws RemoteException {
		    	// Stays null unless the reply flag says a track follows.
		    	ChromecastRemoteTrack   track   = null;
		        Parcel  				_data   = Parcel.obtain();
		        Parcel  				_reply  = Parcel.obtain();
		        
		        try {
		        	_data.writeInterfaceToken(DESCRIPTOR);
		            remote.transact(Stub.TRANSACTION_getCurrentTrack, _data, _reply, 0);
		            _reply.readException();
		            // A 0 flag means the service had no current track, so null is returned rather
		            // than an empty track.
		            if (_reply.readInt()!=0) {
		            	// The track body starts right after the flag int. CREATOR reads it from
		            	// the reply's current position.
		            	track	= ChromecastRemoteTrack.CREATOR.createFromParcel(_reply);
		            }
		        } finally {
		            _reply.recycle();
		            _data.recycle();
		        }
		        return track;
		    }
 		    @Override
		    public boolean isBuffering() throws RemoteException {
		    	boolean nResult = false;
		        Parcel  _data   = Parcel.obtain();
		        Parcel  _reply  = Parcel.obtain();
		        
		        try {
		        	_data.writeInterfaceToken(DESCRIPTOR);
		            remote.transact(Stub.TRANSACTION_isBuffering, _data, _reply, 0);
		            _reply.readException();
		            // Any non-zero int counts as true. The service side only ever writes 1 or 0.
		            nResult =_reply.readInt() != 0;
		        } finally {
		            _reply.recycle();
		            _data.recycle();
		        }
		        return nResult;
		    }
		    @Override
		    public long getPosition() throws RemoteException {
		    	long    nResult = 0;
		        Parcel  _data   = Parcel.obtain();
		        Parcel  _reply  = Parcel.obtain();
		        
		        try {
		        	_data.writeInterfaceToken(DESCRIPTOR);
		            remote.transact(Stub.TRANSACTION_getPosition, _data, _reply, 0);
		            _reply.readException();
		            // readLong takes 8 bytes and must pair with writeLong in onTransact. Reading
		            // an int here would desync the reply.
		            nResult =_reply.readLong();
		        } finally {
		            _reply.recycle();
		            _data.recycle();
		        }
		        return nResult;
		    }
		    @Override
		    public long getDuration() throws RemoteException {
		    	long    nResult = 0;
		        Parcel  _data   = Parcel.obtain();
		        Parcel  _reply  = Parcel.obtain();
		        
		        try {
		        	_data.writeInterfaceToken(DESCRIPTOR);
		            remote.transact(Stub.TRANSACTION_getDuration, _data, _reply, 0);
		            _reply.readException();
		            // Same 8-byte long read as getPosition, paired with writeLong in the
		            // getDuration case.
		            nResult =_reply.readLong();
		        } finally {
		            _reply.recycle();
		            _data.recycle();
		        }
		        return nResult;
		    }
 		    @Override
		    public boolean isTrackLoaded() throws RemoteException {
		    	boolean nResult = false;
		        Parcel  _data   = Parcel.obtain();
		        Parcel  _reply  = Parcel.obtain();
		        
		        try {
		        	_data.writeInterfaceToken(DESCRIPTOR);
		            remote.transact(Stub.TRANSACTION_isTrackLoaded, _data, _reply, 0);
		            _reply.readException();
		            // A boolean decoded from 1 or 0, as in isBuffering.
		            nResult =_reply.readInt() != 0;
		        } finally {
		            _reply.recycle();
		            _data.recycle();
		        }
		        return nResult;
		    }
  		    @Override
		    public String getDeviceFriendlyName() throws RemoteException {
		    	// readString yields null when the service wrote a null title.
		    	String  nResult = null;
		        Parcel  _data   = Parcel.obtain();
		        Parcel  _reply  = Parcel.obtain();
		        
		        try {
		        	_data.writeInterfaceToken(DESCRIPTOR);
		            remote.transact(Stub.TRANSACTION_getDeviceFriendlyName, _data, _reply, 0);
		            _reply.readException();
		            // Null is kept as null here, not turned into an empty string.
		            nResult =_reply.readString();
		        } finally {
		            _reply.recycle();
		            _data.recycle();
		        }
		        return nResult;
		    }
  		    @Override
		    public boolean isVideoTrack() throws RemoteException {
		    	boolean nResult = false;
		        Parcel  _data   = Parcel.obtain();
		        Parcel  _reply  = Parcel.obtain();
		        
		        try {
		        	_data.writeInterfaceToken(DESCRIPTOR);
		            remote.transact(Stub.TRANSACTION_isVideoTrack, _data, _reply, 0);
		            _reply.readException();
		            // Decoded from 1 or 0, as in isBuffering.
		            nResult =_reply.readInt() != 0;
		        } finally {
		            _reply.recycle();
		            _data.recycle();
		        }
		        return nResult;
		    }
  		    @Override
		    public boolean increaseVolume() throws RemoteException {
		    	boolean nResult = false;
		        Parcel  _data   = Parcel.obtain();
		        Parcel  _reply  = Parcel.obtain();
		        
		        try {
		        	_data.writeInterfaceToken(DESCRIPTOR);
		            remote.transact(Stub.TRANSACTION_increaseVolume, _data, _reply, 0);
		            _reply.readException();
		            // The result is decoded the same way as isBuffering. Its meaning depends on
		            // the service.
		            nResult =_reply.readInt() != 0;
		        } finally {
		            _reply.recycle();
		            _data.recycle();
		        }
		        return nResult;
		    }
   		    @Override
		    public boolean decreaseVolume() throws RemoteException {
		    	boolean nResult = false;
		        Parcel  _data   = Parcel.obtain();
		        Parcel  _reply  = Parcel.obtain();
		        
		        try {
		        	_data.writeInterfaceToken(DESCRIPTOR);
		            remote.transact(Stub.TRANSACTION_decreaseVolume, _data, _reply, 0);
		            _reply.readException();
		            // Mirrors increaseVolume with its own transaction code.
		            nResult =_reply.readInt() != 0;
		        } finally {
		            _reply.recycle();
		            _data.recycle();
		        }
		        return nResult;
		    }
		}

		/**
		 * Registering this object under DESCRIPTOR lets queryLocalInterface find it, which is what
		 * lets asInterface skip the proxy in-process.
		 */
		public Stub()
	    {
			// Must run before the Stub is handed out. Without it, queryLocalInterface returns null
			// and even in-process callers go through Proxy and parcelling.
			this.attachInterface(this, DESCRIPTOR);
	    }
		
		/**
		 * Returns null for a null binder. In the same process it returns the Stub itself, so calls
		 * run directly with no parcelling. Otherwise it wraps the binder in Proxy.
		 */
		public static IChromecastService asInterface(IBinder obj) {
	        // A null binder yields null rather than a proxy around nothing, so callers must check
	        // the result.
	        if (obj == null) {
	            return null;
	        }
	        // Finds an object only when obj is a local Binder that attached this descriptor. For a
	        // binder from another process it returns null.
	        IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
	        if (iin != null && iin instanceof IChromecastService) {
	            // The in-process path: the caller gets the Stub subclass itself, and calls skip
	            // onTransact entirely.
	            return (IChromecastService)iin;
	        }
	        // A new proxy is built on each call and not cached. Two results for the same binder
	        // are different objects that reach the same service.
	        return new Proxy(obj);
	    }

	    @Override
	    public IBinder asBinder() {
	        // The Stub is itself the binder that Proxy.remote points to in client processes.
	        return this;
	    }
	    
	    @Override
	    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		    // Each case enforces the token, reads arguments in the order Proxy wrote them, calls
		    // the abstract method, then writes the reply.
		    switch (code) {
		        // Framework query for the interface name. It answers without enforcing a token.
		        case INTERFACE_TRANSACTION: {
		            reply.writeString(DESCRIPTOR);
		            return true;
		        }
		        case TRANSACTION_registerCallback: {
		            // Parcel.enforceInterface throws SecurityException when the token written by
		            // the caller does not equal DESCRIPTOR.
		            data.enforceInterface(DESCRIPTOR);
		            int nId = data.readInt();
		            // The callback id is read before the binder, matching the write order in
		            // Proxy.registerCallback.
		            registerCallback(nId, ChromecastServiceCallback.Stub.asInterface(data.readStrongBinder()));
		            // Reached only when the implementation returned normally. If the
		            // implementation throws, this line is skipped and the Binder framework handles
		            // the exception.
		            reply.writeNoException();
		            return true;
		        }
		        case TRANSACTION_unregisterCallback: {
		            data.enforceInterface(DESCRIPTOR);
		            // Only the id is read, matching Proxy.unregisterCallback, which sends no
		            // binder.
		            unregisterCallback(data.readInt());
		            reply.writeNoException();
		            return true;
		        }
		        case TRANSACTION_connect: {
		            data.enforceInterface(DESCRIPTOR);
		            CastDevice _device;
		            // Presence flag written by Proxy.connect. 0 means no device was sent.
		            if (data.readInt()!=0) {
		            	// The device is rebuilt from the fields that Proxy.connect wrote with
		            	// writeToParcel.
		            	_device = CastDevice.CREATOR.createFromParcel(data);
		            } else {
		            	_device = null;
		            }
		            // The name string follows the optional device block, so it must be read after
		            // it.
		            connect(_device, data.readString());
		            reply.writeNoException();
		            return true;
		        }
		        case TRANSACTION_stop: {
		            data.enforceInterface(DESCRIPTOR);
		            // Cases without arguments read nothing beyond the token, matching the
		            // token-only writes in the proxy.
		            stop();
		            reply.writeNoException();
		            return true;
		        }
		        case TRANSACTION_play: {
		            data.enforceInterface(DESCRIPTOR);
		            play();
		            reply.writeNoException();
		            return true;
		        }
		        case TRANSACTION_pause: {
		            data.enforceInterface(DESCRIPTOR);
		            pause();
		            reply.writeNoException();
		            return true;
		        }
		        case TRANSACTION_startLoading: {
		            data.enforceInterface(DESCRIPTOR);
		            startLoading();
		            reply.writeNoException();
		            return true;
		        }
		        case TRANSACTION_stopTrack: {
		            data.enforceInterface(DESCRIPTOR);
		            stopTrack();
		            reply.writeNoException();
		            return true;
		        }
		        case TRANSACTION_seekTo: {
		            data.enforceInterface(DESCRIPTOR);
		            // readFloat pairs with writeFloat in Proxy.seekTo.
		            seekTo(data.readFloat());
		            reply.writeNoException();
		            return true;
		        }
		        case TRANSACTION_enqueue: {
		            data.enforceInterface(DESCRIPTOR);
		            ChromecastLocalTrack _track;
		            if (data.readInt()!=0) {
		            	// The same 1/0 presence-flag decoding as in the connect case.
		            	_track = ChromecastLocalTrack.CREATOR.createFromParcel(data);
		            } else {
		            	_track = null;
		            }
		            enqueue(_track);
		            reply.writeNoException();
		            return true;
		        }
		        case TRANSACTION_startForeground: {
		            data.enforceInterface(DESCRIPTOR);
		            int nId = data.readInt();
		            Notification _notif;
		            // The notification's presence flag follows the id, as written by
		            // Proxy.startForeground.
		            if (data.readInt()!=0) {
		            	// Notification.CREATOR rebuilds the notification that
		            	// Proxy.startForeground parcelled.
		            	_notif = Notification.CREATOR.createFromParcel(data);
		            } else {
		            	_notif = null;
		            }
		            startForeground(nId, _notif);
		            reply.writeNoException();
		            return true;
		        }
		        case TRANSACTION_stopForeground: {
		            data.enforceInterface(DESCRIPTOR);
		            // Any non-zero int becomes true here.
		            stopForeground(data.readInt() != 0);
		            reply.writeNoException();
		            return true;
		        }
		        case TRANSACTION_getPlayerState: {
		            data.enforceInterface(DESCRIPTOR);
		            // The implementation runs before anything is written to the reply, so the
		            // reply holds only the no-exception header and the value.
		            int nReply = getPlayerState();
		            // The exception header must precede the return value, because Proxy calls
		            // readException before readInt.
		            reply.writeNoException();
		            reply.writeInt(nReply);
		            return true;
		        }
		        case TRANSACTION_getLoadState: {
		            data.enforceInterface(DESCRIPTOR);
		            int nReply = getLoadState();
		            reply.writeNoException();
		            reply.writeInt(nReply);
		            return true;
		        }
		        case TRANSACTION_getVolume: {
		            data.enforceInterface(DESCRIPTOR);
		            // writeFloat here pairs with readFloat in Proxy.getVolume.
		            float fReply = getVolume();
		            reply.writeNoException();
		            reply.writeFloat(fReply);
		            return true;
		        }
		        case TRANSACTION_getCurrentTrack: {
		            data.enforceInterface(DESCRIPTOR);
		            // May be null. The flag written below tells the proxy whether a track body
		            // follows.
		            ChromecastRemoteTrack _track = getCurrentTrack();
		            reply.writeNoException();
		            if (_track != null) {
		                reply.writeInt(1);
		                // The return-value flag tells the Parcelable this write is a method result
		                // rather than an argument.
		                _track.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		            } else {
		                reply.writeInt(0);
		            }
		            return true;
		        }
		        case TRANSACTION_isBuffering: {
		            data.enforceInterface(DESCRIPTOR);
		            boolean bReply = isBuffering();
		            reply.writeNoException();
		            // Booleans are encoded as 1 or 0, which the proxy decodes with readInt() != 0.
		            reply.writeInt(bReply? 1 : 0);
		            return true;
		        }
		        case TRANSACTION_getPosition: {
		            data.enforceInterface(DESCRIPTOR);
		            long lReply = getPosition();
		            reply.writeNoException();
		            // writeLong pairs with readLong in Proxy.getPosition.
		            reply.writeLong(lReply);
		            return true;
		        }
		        case TRANSACTION_getDuration: {
		            data.enforceInterface(DESCRIPTOR);
		            long lReply = getDuration();
		            reply.writeNoException();
		            // Same long encoding as getPosition.
		            reply.writeLong(lReply);
		            return true;
		        }
		        case TRANSACTION_isTrackLoaded: {
		            data.enforceInterface(DESCRIPTOR);
		            boolean bReply = isTrackLoaded();
		            reply.writeNoException();
		            // Same 1/0 encoding as isBuffering.
		            reply.writeInt(bReply? 1 : 0);
		            return true;
		        }
		        case TRANSACTION_getDeviceFriendlyName: {
		            data.enforceInterface(DESCRIPTOR);
		            String strReply = getDeviceFriendlyName();
		            reply.writeNoException();
		            // A null name is written as a null string, which readString on the proxy side
		            // returns as null.
		            reply.writeString(strReply);
		            return true;
		        }
		        case TRANSACTION_isVideoTrack: {
		            data.enforceInterface(DESCRIPTOR);
		            boolean bReply = isVideoTrack();
		            reply.writeNoException();
		            // Same 1/0 encoding as isBuffering.
		            reply.writeInt(bReply? 1 : 0);
		            return true;
		        }
		        case TRANSACTION_increaseVolume: {
		            data.enforceInterface(DESCRIPTOR);
		            boolean bReply = increaseVolume();
		            reply.writeNoException();
		            // Same 1/0 encoding as isBuffering.
		            reply.writeInt(bReply? 1 : 0);
		            return true;
		        }
		        case TRANSACTION_decreaseVolume: {
		            data.enforceInterface(DESCRIPTOR);
		            boolean bReply = decreaseVolume();
		            reply.writeNoException();
		            // Same 1/0 encoding as the other boolean results.
		            reply.writeInt(bReply? 1 : 0);
		            return true;
		        }
		    }
		    // Unknown codes fall through to Binder, which handles framework codes and returns
		    // false for the rest.
		    return super.onTransact(code, data, reply, flags);
	    }
	    
		/**
		 * Identifies the interface on both ends. Changing it breaks every client or service still
		 * using the old string, since enforceInterface rejects the call.
		 */
		static final String DESCRIPTOR = "com.landalor.chromecast.service.IChromecastService";
	    /**
	     * Codes are wire identifiers shared by Proxy and onTransact. Renumbering or reordering
	     * them makes an older peer invoke the wrong method. Their order need not follow the
	     * declaration order in the interface.
	     */
	    static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;
	    /**
	     * IBinder.FIRST_CALL_TRANSACTION is 1, so this code is 2 and registerCallback's is 1.
	     */
	    static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
	    static final int TRANSACTION_connect = IBinder.FIRST_CALL_TRANSACTION + 2;
	    static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION + 3;
	    static final int TRANSACTION_play = IBinder.FIRST_CALL_TRANSACTION + 4;
	    static final int TRANSACTION_pause = IBinder.FIRST_CALL_TRANSACTION + 5;
	    static final int TRANSACTION_startLoading = IBinder.FIRST_CALL_TRANSACTION + 6;
	    static final int TRANSACTION_stopTrack = IBinder.FIRST_CALL_TRANSACTION + 7;
	    static final int TRANSACTION_seekTo = IBinder.FIRST_CALL_TRANSACTION + 8;
	    static final int TRANSACTION_enqueue = IBinder.FIRST_CALL_TRANSACTION + 9;
	    static final int TRANSACTION_startForeground = IBinder.FIRST_CALL_TRANSACTION + 10;
	    static final int TRANSACTION_stopForeground = IBinder.FIRST_CALL_TRANSACTION + 11;
	    /**
	     * The getters begin at this code. Example: 1 + 12 = 13 for getPlayerState.
	     */
	    static final int TRANSACTION_getPlayerState = IBinder.FIRST_CALL_TRANSACTION + 12;
	    static final int TRANSACTION_getLoadState = IBinder.FIRST_CALL_TRANSACTION + 13;
	    static final int TRANSACTION_getVolume = IBinder.FIRST_CALL_TRANSACTION + 14;
	    static final int TRANSACTION_getCurrentTrack = IBinder.FIRST_CALL_TRANSACTION + 15;
	    static final int TRANSACTION_isBuffering = IBinder.FIRST_CALL_TRANSACTION + 16;
	    static final int TRANSACTION_getPosition = IBinder.FIRST_CALL_TRANSACTION + 17;
	    static final int TRANSACTION_getDuration = IBinder.FIRST_CALL_TRANSACTION + 18;
	    static final int TRANSACTION_isTrackLoaded = IBinder.FIRST_CALL_TRANSACTION + 19;
	    static final int TRANSACTION_getDeviceFriendlyName = IBinder.FIRST_CALL_TRANSACTION + 20;
	    static final int TRANSACTION_isVideoTrack = IBinder.FIRST_CALL_TRANSACTION + 21;
	    static final int TRANSACTION_increaseVolume = IBinder.FIRST_CALL_TRANSACTION + 22;
	    /**
	     * The highest code, 1 + 23 = 24. A new method needs the next code, a Proxy method that
	     * sends it and a case in onTransact; without that case the call falls through to
	     * super.onTransact.
	     */
	    static final int TRANSACTION_decreaseVolume = IBinder.FIRST_CALL_TRANSACTION + 23;
	}
}
