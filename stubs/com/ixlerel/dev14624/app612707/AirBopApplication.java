package com.ixlerel.dev14624.app612707;

import android.app.Application;

/**
 * Stand-in for the push-notification service's client application class, which is not served.
 * It is a plain Application: it registers with no push service.
 */
public class AirBopApplication extends Application {
}
