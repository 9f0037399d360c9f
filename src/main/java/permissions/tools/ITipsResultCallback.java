/*
 * Takes a boolean agreed result; having one method, it can be supplied as a lambda.
 */
package permissions.tools;

public interface ITipsResultCallback {
    void onResult(boolean agreed);
}
