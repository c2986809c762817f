package com.atlassian.deng.spinnaker.commons.sliver
