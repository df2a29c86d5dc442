package com.sytelix.calmobb;

import android.app.Activity;

/**
 * Base activity of the plug-in activity; it adds nothing to Activity.
 */
public class CalmOBBActivity extends Activity
{
}
