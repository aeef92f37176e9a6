/*
 * Binder interface with two argument-less callbacks, success and failure, that can be called
 * across processes. The stub receives incoming transactions on the implementing side and
 * dispatches code 1 to onSuccess and code 2 to onFailure. The proxy on the calling side wraps a
 * remote IBinder and turns each method call into a transaction with the matching code. Both sides
 * must share the descriptor string and codes, because enforceInterface throws when a parcel's
 * token does not match.
 */
package customer.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface InitCallback extends IInterface
{
    static abstract class InitCallbackStub extends Binder
        implements InitCallback
    {

        /**
         * Returns null for a null binder. A binder in the same process that implements this
         * interface is returned directly, so calls skip parceling. Any other binder is wrapped in
         * a proxy.
         */
        public static InitCallback asInterface(IBinder ibinder)
        {
            if(ibinder == null)
                return null;
            IInterface iinterface = ibinder.queryLocalInterface("com.unionpay.mobile.tsm.connect.IInitCallback");
            if(iinterface != null && (iinterface instanceof InitCallback))
                return (InitCallback)iinterface;
            else
                return new InitCallbackProxy(ibinder);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int i, Parcel parcel, Parcel parcel1, int j)
            throws RemoteException
        {
            switch(i)
            {
            default:
                // Codes not handled here fall through to Binder's own handling.
                return super.onTransact(i, parcel, parcel1, j);

            case 1598968902: 
                // Replies with the descriptor string without checking an interface token.
                parcel1.writeString("com.unionpay.mobile.tsm.connect.IInitCallback");
                return true;

            case 1:
                parcel.enforceInterface("com.unionpay.mobile.tsm.connect.IInitCallback");
                onSuccess();
                parcel1.writeNoException();
                return true;

            case 2:
                parcel.enforceInterface("com.unionpay.mobile.tsm.connect.IInitCallback");
                onFailure();
                // The break leads to the shared writeNoException below, so codes 1 and 2 reply the
                // same way.
                break;
            }
            parcel1.writeNoException();
            return true;
        }


        public InitCallbackStub()
        {
            // Registers this object under the descriptor, which is what lets queryLocalInterface
            // in asInterface find it in-process.
            attachInterface(this, "com.unionpay.mobile.tsm.connect.IInitCallback");
        }

        private static class InitCallbackProxy
            implements InitCallback
        {

            @Override
            public void onSuccess()
                throws RemoteException
            {
                // Both parcels come from a pool and are recycled in finally, even when transact or
                // readException throws.
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.unionpay.mobile.tsm.connect.IInitCallback");
                    mRemote.transact(1, parcel, parcel1, 0);
                    // Rethrows any exception the remote side wrote into the reply.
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
            public void onFailure()
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.unionpay.mobile.tsm.connect.IInitCallback");
                    mRemote.transact(2, parcel, parcel1, 0);
                    parcel1.readException();
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            private IBinder mRemote;

            InitCallbackProxy(IBinder ibinder)
            {
                mRemote = ibinder;
            }
        }
    }


    public abstract void onSuccess()
        throws RemoteException;

    public abstract void onFailure()
        throws RemoteException;
}
