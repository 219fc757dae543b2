package com.jalrolix.cluster.agent;

import com.jalrolix.cluster.agent.utils.PolicyInfo;

class Policy {

    /**
     * These placeholders are not used in the code shown here.
     */
    public static final String NB_MEMBERS = "%nbMembers%";
    public static final String ORDER = "%order%";
    private String policy;
    private final Dispatcher controller;

    public Policy(Dispatcher controller) {
        this.controller = controller;
    }

    void createNewPolicy(int nbMembers, int order) {
        PolicyInfo policyInfo = new PolicyInfo();
        policyInfo.setNumMembers(nbMembers);
        policyInfo.setOrder(order);
        controller.getLogger().info("NEW POLICY: " + policyInfo);
        if (controller.getDbProcessor() != null) {
            // With no record loaders set, the new policy is only logged.
            controller.getDbProcessor().updatePolicy(policyInfo);
        }
    }

    /**
     * The policy field is never assigned, so this returns null.
     */
    String getSqlStatement() {
        return policy;
    }
}
