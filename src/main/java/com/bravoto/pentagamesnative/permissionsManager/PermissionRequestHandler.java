/*
 * Callback contract that receives the outcome of a permission request.
 */
package com.bravoto.pentagamesnative.permissionsManager;

public interface PermissionRequestHandler {
    /**
     * Gets the requested permission and its boolean response.
     */
    void onPermissionRequestResponseReceived(String permission, boolean response);
}
