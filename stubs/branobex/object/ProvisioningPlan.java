/*
 * Stand-in for the identity-management platform's API type of the same name: the platform that
 * loads these connectors can't be had here. Only the members the connectors and the examples
 * (which do the host's part) call.
 */
package branobex.object;

import java.util.ArrayList;
import java.util.List;

/**
 * What is to be done on an application: account requests, each with attribute requests.
 */
public class ProvisioningPlan {

    public enum ObjectOperation {
        Create, Modify, Delete, Disable, Enable
    }

    public enum Operation {
        Set, Add, Remove
    }

    private List<AccountRequest> accountRequests = new ArrayList<>();

    public List<AccountRequest> getAccountRequests() {
        return accountRequests;
    }

    public void add(AccountRequest request) {
        accountRequests.add(request);
    }

    public static class AccountRequest {

        private ObjectOperation op;
        private String nativeIdentity;
        private List<AttributeRequest> attributeRequests = new ArrayList<>();
        private ProvisioningResult result;

        public AccountRequest(ObjectOperation op, String nativeIdentity) {
            this.op = op;
            this.nativeIdentity = nativeIdentity;
        }

        public ObjectOperation getOp() {
            return op;
        }

        public String getNativeIdentity() {
            return nativeIdentity;
        }

        public List<AttributeRequest> getAttributeRequests() {
            return attributeRequests;
        }

        public void add(AttributeRequest request) {
            attributeRequests.add(request);
        }

        public ProvisioningResult getResult() {
            return result;
        }

        public void setResult(ProvisioningResult result) {
            this.result = result;
        }
    }

    public static class AttributeRequest {

        private String name;
        private Operation op;
        private Object value;
        private ProvisioningResult result;

        public AttributeRequest() {
        }

        public AttributeRequest(String name, Operation op, Object value) {
            this.name = name;
            this.op = op;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Operation getOp() {
            return op;
        }

        public void setOp(Operation op) {
            this.op = op;
        }

        /**
         * The same operation as getOp.
         */
        public Operation getOperation() {
            return op;
        }

        public void setOperation(Operation op) {
            this.op = op;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public ProvisioningResult getResult() {
            return result;
        }

        public void setResult(ProvisioningResult result) {
            this.result = result;
        }
    }
}
