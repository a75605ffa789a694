/*
 * Stand-in for the Play Store's in-app billing interface (AIDL, API 3), as the app calls it.
 * In-process only: Stub attaches itself as the local interface of its Binder, and asInterface
 * hands that interface back. The store that implements it on this host is in stubs/host.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface
{
	int isBillingSupported( int apiVersion, String packageName, String type ) throws RemoteException;

	Bundle getSkuDetails( int apiVersion, String packageName, String type, Bundle skusBundle ) throws RemoteException;

	Bundle getBuyIntent( int apiVersion, String packageName, String sku, String type, String developerPayload ) throws RemoteException;

	Bundle getPurchases( int apiVersion, String packageName, String type, String continuationToken ) throws RemoteException;

	int consumePurchase( int apiVersion, String packageName, String purchaseToken ) throws RemoteException;

	abstract static class Stub extends Binder implements IInAppBillingService
	{
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub()
		{
			attachInterface( this, DESCRIPTOR );
		}

		public static IInAppBillingService asInterface( IBinder obj )
		{
			if( obj == null )
			{
				return null;
			}
			// Unlike generated AIDL code, a binder from another process gives null here, not a
			// proxy.
			return (IInAppBillingService)obj.queryLocalInterface( DESCRIPTOR );
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}
	}
}
