package com.jalrolix.cluster.agent;

import com.jalrolix.cluster.agent.utils.PolicyInfo;

class Policy {

    /**
     * Placeholders of the configured sql pattern, replaced on each new view.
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
        policy = controller.getConfigHolder().getSqlMoPattern().replace(NB_MEMBERS, String.valueOf(nbMembers))
                .replace(ORDER, String.valueOf(order));
        controller.getLogger().info("NEW POLICY: " + policyInfo);
        if (controller.getRecordLoaders() != null) {
            // With no record loaders set, the new policy is only logged.
            controller.getRecordLoaders().updatePolicy(policyInfo);
        }
    }

    /**
     * The sql pattern of the latest view, with its placeholders replaced.
     */
    String getSqlStatement() {
        return policy;
    }
}
