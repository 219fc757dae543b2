/*
 * Mutable pair holding the number of members and an order value. A RecordLoaders implementation
 * stores, returns and updates it through its policy methods.
 */
package com.jalrolix.cluster.agent.utils;

public class PolicyInfo {

    private int numMembers;
    private int order;

    public int getNumMembers() {
        return numMembers;
    }

    public void setNumMembers(int numMembers) {
        this.numMembers = numMembers;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * Appends the two fields with no separator between them, so 3 members and order 1 print as
     * NUMBER_MEMBER=3ORDER=1.
     */
    @Override
    public String toString() {
        StringBuilder br = new StringBuilder();
        br.append("NUMBER_MEMBER=").append(numMembers);
        br.append("ORDER=").append(order);

        return br.toString();
    }
}
