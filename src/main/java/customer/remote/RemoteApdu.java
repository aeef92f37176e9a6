/*
 * Binder interface for four remote operations. transmit sends a string and an int and gets a
 * string back, selectChannel sends an int, reset sends nothing, and registerCallback hands over an
 * InitCallback binder. The proxy writes the interface token and then the arguments in order,
 * transacts, and reads the exception marker before any result. The stub reads and writes in the
 * same order, so a method or argument can only be changed on both sides together. Codes 1 to 4
 * follow transmit, selectChannel, reset and registerCallback, which is not the order of the
 * proxy's methods.
 */
package customer.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RemoteApdu extends IInterface
{
    static abstract class RemoteApduStub extends Binder
        implements RemoteApdu
    {

        /**
         * Returns null for a null binder, the object itself when it is local and implements this
         * interface, and otherwise a proxy around the binder.
         */
        public static RemoteApdu asInterface(IBinder ibinder)
        {
            if(ibinder == null)
                return null;
            IInterface iinterface = ibinder.queryLocalInterface("com.unionpay.mobile.tsm.connect.IRemoteApdu");
            if(iinterface != null && (iinterface instanceof RemoteApdu))
                return (RemoteApdu)iinterface;
            else
                return new RemoteApduProxy(ibinder);
        }

        @Override
        public boolean onTransact(int i, Parcel parcel, Parcel parcel1, int j)
            throws RemoteException
        {
            switch(i)
            {
            default:
                return super.onTransact(i, parcel, parcel1, j);

            case 1598968902: 
                parcel1.writeString("com.unionpay.mobile.tsm.connect.IRemoteApdu");
                return true;

            case 1:
                parcel.enforceInterface("com.unionpay.mobile.tsm.connect.IRemoteApdu");
                // The string is read before the int because the proxy writes them in that order.
                // Swapping the reads would misparse the parcel.
                String s = transmit(parcel.readString(), parcel.readInt());
                // The no-exception marker goes ahead of the result, matching the proxy's
                // readException followed by readString.
                parcel1.writeNoException();
                parcel1.writeString(s);
                return true;

            case 2:
                parcel.enforceInterface("com.unionpay.mobile.tsm.connect.IRemoteApdu");
                selectChannel(parcel.readInt());
                parcel1.writeNoException();
                return true;

            case 3:
                parcel.enforceInterface("com.unionpay.mobile.tsm.connect.IRemoteApdu");
                reset();
                parcel1.writeNoException();
                return true;

            case 4:
                parcel.enforceInterface("com.unionpay.mobile.tsm.connect.IRemoteApdu");
                // The received binder becomes null, the local callback, or a proxy, as decided by
                // InitCallbackStub.asInterface.
                registerCallback(InitCallback.InitCallbackStub.asInterface(parcel.readStrongBinder()));
                parcel1.writeNoException();
                break;
            }
            // Code 4 reaches this line after its break and replies like the other handled codes.
            return true;
        }

        private static class RemoteApduProxy
            implements RemoteApdu
        {

            @Override
            public String transmit(String s, int i)
                throws RemoteException
            {
                // The result is read inside try, so it is taken before finally recycles the reply
                // parcel.
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.unionpay.mobile.tsm.connect.IRemoteApdu");
                    parcel.writeString(s);
                    parcel.writeInt(i);
                    mRemote.transact(1, parcel, parcel1, 0);
                    parcel1.readException();
                    return parcel1.readString();
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void reset()
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.unionpay.mobile.tsm.connect.IRemoteApdu");
                    // Code 3 carries only the interface token.
                    mRemote.transact(3, parcel, parcel1, 0);
                    parcel1.readException();
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void selectChannel(int i)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.unionpay.mobile.tsm.connect.IRemoteApdu");
                    parcel.writeInt(i);
                    // selectChannel uses code 2 even though the proxy declares it after reset.
                    mRemote.transact(2, parcel, parcel1, 0);
                    parcel1.readException();
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            @Override
            public void registerCallback(InitCallback initcallback)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.unionpay.mobile.tsm.connect.IRemoteApdu");
                    IBinder ibinder;
                    // A null callback is written as a null binder, and the stub turns that back
                    // into a null callback.
                    if(initcallback != null)
                        ibinder = initcallback.asBinder();
                    else
                        ibinder = null;
                    parcel.writeStrongBinder(ibinder);
                    mRemote.transact(4, parcel, parcel1, 0);
                    parcel1.readException();
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            /**
             * Binder of the remote object that every proxy call transacts with.
             */
            private IBinder mRemote;

            RemoteApduProxy(IBinder ibinder)
            {
                mRemote = ibinder;
            }
        }
    }


    public abstract String transmit(String s, int i)
        throws RemoteException;

    public abstract void reset()
        throws RemoteException;

    public abstract void selectChannel(int i)
        throws RemoteException;

    public abstract void registerCallback(InitCallback initcallback)
        throws RemoteException;
}
