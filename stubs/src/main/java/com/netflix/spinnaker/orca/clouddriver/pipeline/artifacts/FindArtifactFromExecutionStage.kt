/*
 * Stand-in for orca-clouddriver's find-artifact stage, which Maven Central does not serve: only its
 * stage type is read, and that comes from StageDefinitionBuilder.
 */
package com.netflix.spinnaker.orca.clouddriver.pipeline.artifacts

import com.netflix.spinnaker.orca.api.pipeline.graph.StageDefinitionBuilder

/**
 * Adds no tasks here, unlike orca's stage, whose graph runs FindArtifactFromExecutionTask.
 */
class FindArtifactFromExecutionStage : StageDefinitionBuilder
