// Stand-in for the bitmap loader's request for an installed package's icon.
package imaging.bitmap.loader.cache.util;

public class PackageIconRequest {

    public String packageName;
}
