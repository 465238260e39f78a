/*
 * Runs MainActivity's coarse-location request in three stages: check, optionally explain, then
 * ask, and afterwards routes the result to the activity's annotated callbacks. A held permission
 * calls showLocation at once; otherwise the rationale is shown when the system asks for one, and
 * the result comes back through onRequestPermissionsResult under request code 0.
 */
package com.elnonia.delite;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class MainActivityPermissionsDispatcher {
	  private static final int REQUEST_SHOWLOCATION = 0;

	  private static final String[] PERMISSION_SHOWLOCATION = new String[] {
	      "android.permission.ACCESS_COARSE_LOCATION" };

	  private MainActivityPermissionsDispatcher() {
	  }

	  static void showLocationWithCheck(MainActivity target) {
	    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOWLOCATION)) {
	      target.showLocation();
	    } else {
	      // The rationale callback receives a request object whose proceed() asks for the
	      // permission and whose cancel() reports a denial.
	      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHOWLOCATION)) {
	        target.showRationaleForExternal(new ShowLocationPermissionRequest(target));
	      } else {
	        ActivityCompat.requestPermissions(target, PERMISSION_SHOWLOCATION, REQUEST_SHOWLOCATION);
	      }
	    }
	  }

	  static void onRequestPermissionsResult(MainActivity target, int requestCode,
	      int[] grantResults) {
	    switch (requestCode) {
	      case REQUEST_SHOWLOCATION:
	        if (PermissionUtils.verifyPermissions(grantResults)) {
	          target.showLocation();
	        } else {
	          // After a denial, no rationale being wanted means "never ask again" was chosen;
	          // otherwise it was a plain denial.
	          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHOWLOCATION)) {
	            target.showNeverAskForExternal();
	          } else {
	            target.showDeniedForExternal();
	          }
	        }
	        break;
	      default:
	        break;
	    }
	  }

	  /**
	   * Holds the activity weakly so a pending request does not keep a destroyed activity alive;
	   * both methods do nothing once it is collected.
	   */
	  private static final class ShowLocationPermissionRequest implements PermissionRequest {
	    private final WeakReference<MainActivity> weakTarget;

	    private ShowLocationPermissionRequest(MainActivity target) {
	      this.weakTarget = new WeakReference<>(target);
	    }

	    @Override
	    public void proceed() {
	      MainActivity target = this.weakTarget.get();
	      if(target == null) {
	        return;
	      } else {
	        // Uses 0, the same value as REQUEST_SHOWLOCATION, so the result reaches the case
	        // above.
	        ActivityCompat.requestPermissions(target, MainActivityPermissionsDispatcher.PERMISSION_SHOWLOCATION, 0);
	      }
	    }

	    @Override
	    public void cancel() {
	      MainActivity target = this.weakTarget.get();
	      if(target == null) {
	        return;
	      } else {
	        target.showDeniedForExternal();
	      }
	    }
	  }
	}
