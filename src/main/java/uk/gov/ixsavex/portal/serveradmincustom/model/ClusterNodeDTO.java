/*
 * Holds a read-only snapshot of one cluster node: its ID, name, address, pod name and whether it
 * is the local node. Objects are made only through the nested Builder, whose setters each store
 * one value and return the same builder for chaining, and build() then copies those values into a
 * new object.
 */
package uk.gov.ixsavex.portal.serveradmincustom.model;

public class ClusterNodeDTO {
    private String nodeID;
    private String nodeName;
    private String nodeAddress;
    private String nodePodName;
    private boolean isLocalNode;

    /**
     * Private, so build() is the only way to create an instance; changing the builder afterwards
     * does not alter an object already built.
     */
    private ClusterNodeDTO(Builder builder) {
        this.nodeID = builder.nodeID;
        this.nodeName = builder.nodeName;
        this.nodeAddress = builder.nodeAddress;
        this.nodePodName = builder.nodePodName;
        this.isLocalNode = builder.isLocalNode;
    }

    public String getNodeID() {
        return nodeID;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getNodeAddress() {
        return nodeAddress;
    }

    public String getNodePodName() {
        return nodePodName;
    }
    public boolean isLocalNode() {
        return this.isLocalNode;
    }

    public static class Builder {
        private String nodeID;
        private String nodeName;
        private String nodeAddress;
        private String nodePodName;
        /**
         * Stays false unless isLocalNode(true) is called, and the String fields stay null unless
         * set.
         */
        private boolean isLocalNode;

        public Builder nodeID(String nodeID) {
            this.nodeID = nodeID;
            return this;
        }

        public Builder nodeName(String nodeName) {
            this.nodeName = nodeName;
            return this;
        }

        public Builder nodeAddress(String nodeAddress) {
            this.nodeAddress = nodeAddress;
            return this;
        }

        public Builder nodePodName(String nodePodName) {
            this.nodePodName = nodePodName;
            return this;
        }
        public Builder isLocalNode(boolean isLocalNode) {
            this.isLocalNode = isLocalNode;
            return this;
        }

        /**
         * Can be called more than once; each call returns a new object holding the values set so
         * far.
         */
        public ClusterNodeDTO build() {
            return new ClusterNodeDTO(this);
        }
    }
}
