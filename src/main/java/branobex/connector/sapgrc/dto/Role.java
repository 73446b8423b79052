package branobex.connector.sapgrc.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * A GRC role as cached during account aggregation: its id, type, account reference id, business
 * and sub process, and the ids of its child roles.
 */
public class Role {

    private String roleId;
    private String type;
    private String roleAccRefId;
    private String businessProcess;
    private String subProcess;
    private List<String> childRoles = new ArrayList<>();

    public Role(String roleId, String type) {
        this.roleId = roleId;
        this.type = type;
    }

    public Role(String roleId, String type, String roleAccRefId) {
        this(roleId, type);
        this.roleAccRefId = roleAccRefId;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRoleAccRefId() {
        return roleAccRefId;
    }

    public String getBusinessProcess() {
        return businessProcess;
    }

    public void setBusinessProcess(String businessProcess) {
        this.businessProcess = businessProcess;
    }

    public String getSubProcess() {
        return subProcess;
    }

    public void setSubProcess(String subProcess) {
        this.subProcess = subProcess;
    }

    /**
     * @return the child role ids; callers add to this list
     */
    public List<String> getChildRoles() {
        return childRoles;
    }
}
