/*
 * Declares an empty subclass of the AndroidX FileProvider that adds no behaviour.
 */
package in.mpo.mpokiosk;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
