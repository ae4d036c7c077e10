/*
 * Asks for a permission by name and request code, and checks grants.
 */
package permission

interface PermissionManager {
    fun askForPermission(permissionName: String, requestCode: Int)

    fun isPermissionGranted(permissionName: String): Boolean
}
