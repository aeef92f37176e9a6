/*
 * Defines a Binder-based remote interface to a wallet service, covering encryption and decryption,
 * login and readiness checks, flag and config lookups, and version and serial queries, along with
 * the Android glue for both ends of the link. A client turns an IBinder into a BankService with
 * asInterface, which returns the local object in the same process or a proxy otherwise. Each proxy
 * call writes the descriptor token and its arguments into a Parcel, sends it under a fixed
 * transaction code and unpacks the reply. On the service side, onTransact reads the same fields in
 * the same order, calls the implementation and writes the reply. Both ends must agree on the
 * descriptor, the codes and the field order.
 */
package customer.bank;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * 调用统一钱包返回的SDK接口的实体类
 *	
 */
public interface BankService extends IInterface {

	public abstract boolean isReady() throws RemoteException;

	public abstract byte[] encrypt(byte[] srcAsciiData) throws RemoteException;

	public abstract byte[] encryptWithKey(byte[] srcAsciiData, String asciiKey)
			throws RemoteException;

	public abstract boolean isLoggedIn() throws RemoteException;

	public abstract boolean checkFlag(String asciiFlag) throws RemoteException;

	public abstract byte[] decrypt(byte[] encryptedData) throws RemoteException;

	/**
	 * 获取统一钱包版本
	 */
	public abstract String getVersion() throws RemoteException;

	/**
	 * 获取统一钱包序列号
	 */
	public abstract String getSerialNo() throws RemoteException;

	public abstract String queryConfig(String asciiKey) throws RemoteException;

	public abstract Map queryMap(String asciiResourceKey, String asciiKey)
			throws RemoteException;

	/**
	 * 统一钱包BankService类
	 */
	public static abstract class BankServiceStub extends Binder implements BankService {
		/**
		 * Interface token written first in every request and checked by enforceInterface on the
		 * receiving side, which throws SecurityException on a mismatch before any argument is
		 * read.
		 */
		private static final String DESCRIPTOR = "cn.gov.pbc.tsm.client.mobile.android.bank.service.IServiceForBank";
		/**
		 * Transaction codes are offsets from FIRST_CALL_TRANSACTION and identify each method on
		 * the wire, so they must match the service's numbering. They are not in declaration order
		 * (isLoggedIn is +4, queryMap +5), and changing one means changing the remote end too.
		 */
		static final int TRANSACTION_encrypt = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_decrypt = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_queryConfig = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_isReady = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_queryMap = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_encryptWithKey = IBinder.FIRST_CALL_TRANSACTION + 6;
		static final int TRANSACTION_isLoggedIn = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_checkFlag = IBinder.FIRST_CALL_TRANSACTION + 7;
		static final int TRANSACTION_getVersion = IBinder.FIRST_CALL_TRANSACTION + 8;
		static final int TRANSACTION_getSerialNo = IBinder.FIRST_CALL_TRANSACTION + 9;

		/**
		 * 转换接口
		 */
		public static BankService asInterface(IBinder binder) {
			// A null binder yields null rather than a proxy, so callers must check the result.
			if (binder == null) {
				return null;
			}
			// queryLocalInterface returns the implementation object only when the binder lives in
			// this process under DESCRIPTOR; calls then go straight to it with no marshalling.
			IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
			if ((iInterface != null) && (iInterface instanceof BankService)) {
				return (BankService) iInterface;
			}
			// Otherwise every call is marshalled across the process boundary through a new proxy.
			return new BankServiceProxy(binder);
		}

		/**
		 * BankService代理实现类
		 *	
		 */
		private static final class BankServiceProxy implements BankService {
			/**
			 * Binder of the remote service; every call transacts on it and asBinder returns it.
			 */
			private IBinder remote;

			BankServiceProxy(IBinder data) {
				this.remote = data;
			}

			@Override
			public String getVersion() throws RemoteException {
				// Each call takes two pooled parcels and recycles both in the finally block, also
				// when transact or reading throws, so the pool is not drained.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_getVersion, _data, _reply, 0);
					// readException rethrows an exception the service reported. It must be read
					// before the result because the service writes the exception status first.
					_reply.readException();
					return _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public String getSerialNo() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_getSerialNo, _data, _reply, 0);
					_reply.readException();
					return _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean checkFlag(String asciiFlag) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					boolean result = false;
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(asciiFlag);
					remote.transact(TRANSACTION_checkFlag, _data, _reply, 0);
					_reply.readException();
					// Booleans cross the wire as ints: the service writes 1 or 0, and any nonzero
					// value is read as true.
					int i = _reply.readInt();
					if (i != 0) {
						result = true;
					}
					return result;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public Map queryMap(String asciiResourceKey, String asciiKey) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(asciiResourceKey);
					_data.writeString(asciiKey);
					remote.transact(TRANSACTION_queryMap, _data, _reply, 0);
					_reply.readException();
					// The map is rebuilt with this class's loader, so any custom value types in it
					// must be loadable from here.
					return _reply.readHashMap(getClass().getClassLoader());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public String queryConfig(String asciiKey) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(asciiKey);
					remote.transact(BankServiceStub.TRANSACTION_queryConfig, _data, _reply, 0);
					_reply.readException();
					return _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public byte[] encrypt(byte[] srcAsciiData) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// writeByteArray records the length along with the bytes, and createByteArray
					// on the other side reads the array back using that length.
					_data.writeByteArray(srcAsciiData);
					remote.transact(BankServiceStub.TRANSACTION_encrypt, _data, _reply, 0);
					_reply.readException();
					return _reply.createByteArray();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public byte[] encryptWithKey(byte[] srcAsciiData, String asciiKey) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Array first, then key; onTransact reads them in this same order.
					_data.writeByteArray(srcAsciiData);
					_data.writeString(asciiKey);
					remote.transact(BankServiceStub.TRANSACTION_encryptWithKey, _data, _reply, 0);
					_reply.readException();
					return _reply.createByteArray();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public IBinder asBinder() {
				// Returns the remote binder, not this proxy.
				return this.remote;
			}

			@Override
			public boolean isReady() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					boolean result = false;
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(BankServiceStub.TRANSACTION_isReady, _data, _reply, 0);
					_reply.readException();
					int i = _reply.readInt();
					if (i != 0) {
						result = true;
					}
					return result;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean isLoggedIn() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					boolean result = false;
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(BankServiceStub.TRANSACTION_isLoggedIn, _data, _reply, 0);
					_reply.readException();
					int i = _reply.readInt();
					if (i != 0) {
						result = true;
					}
					return result;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public byte[] decrypt(byte[] encryptedData) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeByteArray(encryptedData);
					remote.transact(BankServiceStub.TRANSACTION_decrypt, _data, _reply, 0);
					_reply.readException();
					return _reply.createByteArray();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		/**
		 * Service-side dispatcher, called by Binder with the code the proxy chose. Each case
		 * checks the token, reads arguments in the order the proxy wrote them and runs the
		 * subclass's implementation. It then writes a no-exception status followed by the result
		 * and returns true to mark the code as handled.
		 */
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			// Standard interface query: answers with the descriptor so a client can learn which
			// interface this binder serves, with no token check.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_encrypt:
				data.enforceInterface(DESCRIPTOR);
				byte[] result = encrypt(data.createByteArray());
				reply.writeNoException();
				reply.writeByteArray(result);
				return true;
			case TRANSACTION_decrypt:
				data.enforceInterface(DESCRIPTOR);
				byte[] decrypted = decrypt(data.createByteArray());
				reply.writeNoException();
				reply.writeByteArray(decrypted);
				return true;
			case TRANSACTION_queryConfig:
				data.enforceInterface(DESCRIPTOR);
				String resultStr = queryConfig(data.readString());
				reply.writeNoException();
				reply.writeString(resultStr);
				return true;
			case TRANSACTION_isReady:
				data.enforceInterface(DESCRIPTOR);
				boolean ready = isReady();
				reply.writeNoException();
				// Encoded as 1 or 0 to match the proxy's nonzero test.
				reply.writeInt(ready ? 1 : 0);
				return true;
			case TRANSACTION_queryMap:
				data.enforceInterface(DESCRIPTOR);
				// Java evaluates arguments left to right, so the resource key is read before the
				// key, matching the proxy's write order.
				Map map = queryMap(data.readString(), data.readString());
				reply.writeNoException();
				reply.writeMap(map);
				return true;
			case TRANSACTION_encryptWithKey:
				data.enforceInterface(DESCRIPTOR);
				byte[] encrypted = encryptWithKey(data.createByteArray(), data.readString());
				reply.writeNoException();
				reply.writeByteArray(encrypted);
				return true;
			case TRANSACTION_isLoggedIn:
				data.enforceInterface(DESCRIPTOR);
				boolean loggedIn = isLoggedIn();
				reply.writeNoException();
				reply.writeInt(loggedIn ? 1 : 0);
				return true;
			case TRANSACTION_checkFlag:
				data.enforceInterface(DESCRIPTOR);
				boolean flagSet = checkFlag(data.readString());
				reply.writeNoException();
				reply.writeInt(flagSet ? 1 : 0);
				return true;
			case TRANSACTION_getVersion:
				data.enforceInterface(DESCRIPTOR);
				String version = getVersion();
				reply.writeNoException();
				reply.writeString(version);
				return true;
			case TRANSACTION_getSerialNo:
				data.enforceInterface(DESCRIPTOR);
				String serialNo = getSerialNo();
				reply.writeNoException();
				reply.writeString(serialNo);
				return true;
			}
			// Unknown codes go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
	}

}
