/*
 * Groups the stable, canary, previous and persistent deployments and answers questions about them
 * by deployment id. Each lookup runs the slot's id through toDeploymentId before comparing. Slots
 * are checked in the order stable, previous, canary, then persistent, so if an id matches more
 * than one slot, the earliest one wins.
 */
package com.atlassian.deng.spinnaker.commons.clouddriver.micros.models

data class ServiceDeploymentContainer(
        val stable: ServiceDeployment?,
        val canary: ServiceDeployment?,
        val previous: ServiceDeployment?,
        val persistent: List<ServiceDeployment>?) {

    /**
     * Gives UNKNOWN when no slot matches, which includes the case where every slot is null.
     */
    fun deploymentType(deploymentId: String): MicrosStackType {
        return when {
            stable?.let { toDeploymentId(it.id) } ==  deploymentId -> MicrosStackType.STABLE
            previous?.let { toDeploymentId(it.id) } ==  deploymentId -> MicrosStackType.PREVIOUS
            canary?.let { toDeploymentId(it.id) } ==  deploymentId -> MicrosStackType.CANARY
            persistent?.any { toDeploymentId(it.id) ==  deploymentId } == true -> MicrosStackType.PERSISTENT
            else -> MicrosStackType.UNKNOWN
        }
    }

    /**
     * Returns null only when no slot matches. A matching stable, previous or canary slot can still
     * give null traffic.
     */
    fun getTraffic(deploymentId: String): Int? {
        return when {
            stable?.let { toDeploymentId(it.id) } ==  deploymentId -> stable.traffic
            previous?.let { toDeploymentId(it.id) } ==  deploymentId -> previous.traffic
            canary?.let { toDeploymentId(it.id) } ==  deploymentId -> canary.traffic
            // Takes the last persistent entry whose id matches. Since any() has already matched,
            // the ?: 0 fallback applies only when that entry's traffic is null.
            persistent?.any { toDeploymentId(it.id) ==  deploymentId } == true -> persistent?.lastOrNull { toDeploymentId(it.id) ==  deploymentId }?.traffic ?: 0
            else -> null
        }
    }

    /**
     * Collects ids in the order stable, previous, canary, persistent. Null slots are skipped and
     * duplicates are kept, and the result is returned as a read-only copy.
     */
    fun collectDeploymentIds(): List<String> {
        val accumulator = mutableListOf<String>()
        stable?.let { accumulator.add(toDeploymentId(it.id)) }
        previous?.let { accumulator.add(toDeploymentId(it.id)) }
        canary?.let { accumulator.add(toDeploymentId(it.id)) }
        persistent?.let { res -> accumulator.addAll(res.map { toDeploymentId(it.id) }) }
        return accumulator.toList()
    }
}
