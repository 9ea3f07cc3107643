/*
 * Hands permission-request results delivered to this fragment straight to
 * VoiceBridge.onPermissionResult, unchanged.
 */
package com.sellerex.brawlstars.pay;

import android.app.Fragment;

public final class VoicePermissionFragment extends Fragment {
  @SuppressWarnings("deprecation")
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    VoiceBridge.onPermissionResult(requestCode, permissions, grantResults);
  }
}
