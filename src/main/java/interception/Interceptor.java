package interception;

/**
 * Base of the interceptors kept in InterceptorRegistry.
 */
public abstract class Interceptor {
}
