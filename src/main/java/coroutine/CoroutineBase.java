package coroutine;

/**
 * Base of the coroutine helper facades: the marker a suspending call returns when it suspends.
 */
public class CoroutineBase {

    public static Object getSuspendedMarker() {
        return kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED();
    }
}
