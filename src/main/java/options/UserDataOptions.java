package options;

/**
 * Request options that only IapNotAvailableHandler's unused overloads name; it reads none.
 */
public class UserDataOptions {
}
