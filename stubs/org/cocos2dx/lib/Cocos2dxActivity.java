// Stand-in for the cocos2d-x engine's Java side (org.cocos2dx.lib), not rebuilt: a plain activity
// that keeps the package name the game hands it.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {

    protected String mPackageName;

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }
}
