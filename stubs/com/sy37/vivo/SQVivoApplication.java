// Stand-in for the publisher SDK's Application base class (the SDK is not rebuilt here).
package com.sy37.vivo;

import android.app.Application;

public class SQVivoApplication extends Application {
}
