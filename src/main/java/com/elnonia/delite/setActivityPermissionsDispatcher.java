/*
 * Gates two actions of setActivity behind runtime permissions: one needs READ_PHONE_STATE and the
 * other needs ACCESS_COARSE_LOCATION. Each WithCheck method runs the action at once if the
 * permission is already held. If it is not held, the method either gives the activity a
 * PermissionRequest to show a rationale, or asks the system directly with a request code. The
 * activity must forward the system's answer to onRequestPermissionsResult, which maps the code
 * back to the action or to a denial callback.
 */
package com.elnonia.delite;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class setActivityPermissionsDispatcher {
	
	private static final String[] PERMISSION_SHOWPHONE = new String[] {"android.permission.READ_PHONE_STATE"};
	
	private static final String[] PERMISSION_SHOWLOCATION1 = new String[] {"android.permission.ACCESS_COARSE_LOCATION"};
	
	/**
	 * The request codes tell the two flows apart in onRequestPermissionsResult, so they must stay
	 * distinct and match the codes passed to requestPermissions.
	 */
	private static final int REQUEST_SHOWPHONE = 1;
	
	private static final int REQUEST_SHOWLOCATION1 = 2;
	
	private setActivityPermissionsDispatcher() {
	
	}

	static void showPhoneWithCheck(setActivity target) {
		if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOWPHONE)) {
			target.showPhone();
		} else {
			// When this is true, the activity shows its rationale and later calls proceed or
			// cancel on the request it was given.
			if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHOWPHONE)) {
				target.showRationaleForExternal(new ShowPhonePermissionRequest(target));
			} else {
				ActivityCompat.requestPermissions(target, PERMISSION_SHOWPHONE, REQUEST_SHOWPHONE);
			}
		}
	}

	static void showLocation1WithCheck(setActivity target) {
		if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOWLOCATION1)) {
			target.showLocation1();
		} else {
			if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHOWLOCATION1)) {
				target.showRationaleForExternal1(new ShowLocation1PermissionRequest(target));
			} else {
				ActivityCompat.requestPermissions(target, PERMISSION_SHOWLOCATION1, REQUEST_SHOWLOCATION1);
			}
		}
	}
	
	/**
	 * Codes other than the two defined here fall to the default branch and are ignored.
	 */
	static void onRequestPermissionsResult(setActivity target, int requestCode, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_SHOWPHONE:
			if (PermissionUtils.verifyPermissions(grantResults)) {
				target.showPhone();
			} else {
				// After a denial, the code treats a missing rationale flag as a permanent refusal
				// and reports never-ask instead of a plain denial.
				if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHOWPHONE)) {
					target.showNeverAskForExternal();
				} else {
					target.showDeniedForExternal();
				}
			}
			break;
		case REQUEST_SHOWLOCATION1:
			if (PermissionUtils.verifyPermissions(grantResults)) {
				target.showLocation1();
			} else {
				if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHOWLOCATION1)) {
					target.showNeverAskForExternal1();
				} else {
					target.showDeniedForExternal1();
				}
			}
			break;
		default:
			
			break;
		}
		
	}

	private static final class ShowLocation1PermissionRequest implements PermissionRequest {
		/**
		 * A weak reference, so a pending rationale does not keep the activity alive; get returns
		 * null once the activity is collected.
		 */
		private final WeakReference<setActivity> weakTarget;

		private ShowLocation1PermissionRequest(setActivity target) {
			this.weakTarget = new WeakReference<setActivity>(target);
		}

		@Override
		public void proceed() {
			// The user may answer the rationale after the activity is gone, so proceed and cancel
			// then do nothing.
			setActivity target = weakTarget.get();
			if (target == null)
				return;
			ActivityCompat.requestPermissions(target, PERMISSION_SHOWLOCATION1, REQUEST_SHOWLOCATION1);
		}

		@Override
		public void cancel() {
			setActivity target = weakTarget.get();
			if (target == null)
				return;
			// Cancelling the rationale is reported through the same denial callback as refusing in
			// the system dialog.
			target.showDeniedForExternal1();
		}
	}

	private static final class ShowPhonePermissionRequest implements PermissionRequest {
		private final WeakReference<setActivity> weakTarget;

		private ShowPhonePermissionRequest(setActivity target) {
			this.weakTarget = new WeakReference<setActivity>(target);
		}

		@Override
		public void proceed() {
			setActivity target = weakTarget.get();
			if (target == null)
				return;
			ActivityCompat.requestPermissions(target, PERMISSION_SHOWPHONE, REQUEST_SHOWPHONE);
		}

		@Override
		public void cancel() {
			setActivity target = weakTarget.get();
			if (target == null)
				return;
			target.showDeniedForExternal();
		}
	}
}
