package se.lannoza.lannoza;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric has no EGL: the GL 2.0 check passes here so that the launcher can start. The GL
 * thread then waits for a surface, so the game's create() never runs in these tests.
 */
@Implements(className = "com.badlogic.gdx.backends.android.AndroidGraphics", isInAndroidSdk = false)
public class ShadowAndroidGraphics
{
    @Implementation
    protected boolean checkGL20()
    {
        return true;
    }
}
