package com.mivorio.dev842139.app982151;

import android.app.Application;

/**
 * Stand-in for the push-messaging SDK's Application base class, which can't be had here.
 * It adds nothing to android.app.Application.
 */
public class AirBopApplication extends Application {
}
