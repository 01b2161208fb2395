package cloudsync;

/**
 * Not final, so other code can point it at another string resource.
 */
public abstract class ResourceIds {
  
  /** The resource id. */
  public static int resourceId = R.string.mat;
}
