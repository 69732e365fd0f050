/*
 * Holds one game role: its id, its name, and the zone it belongs to. UserApi fills it from
 * submitted role data, turning the server id and name into the zone fields, and saves it through
 * PrefStore.
 */
package com.draviza.sdk.api.model;

/**
 * 游戏角色信息
 */
public class RoleInfo {
    private String roleId;
    private String roleName;
    private String zoneId;
    private String zoneName;

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getZoneId() {
        return zoneId;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public String getZoneName() {
        return zoneName;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }
}
