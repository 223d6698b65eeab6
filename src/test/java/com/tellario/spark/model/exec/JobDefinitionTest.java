/*
 * Checks how JobDefinition merges, renders and reads its additional properties, which are held as
 * HOCON config. Repeated set calls merge into the properties, and the merged value renders as text
 * that a new JobDefinition parses back. Success triggers and the affinity label are read from
 * fixed paths, with the default affinity used when the path or all properties are missing.
 */
package com.tellario.spark.model.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tellario.util.SWLHAffinityUtils;
import com.typesafe.config.ConfigFactory;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class JobDefinitionTest {

    private static JobDefinition jobDefinition(String additionalProps) {
        // Only the additional-properties text varies between the definitions built here.
        return new JobDefinition(1L, 2L, "0 0 * * *", "nightly", 3L, null, "filter", additionalProps, "jd1", 4L, false);
    }

    @Test
    void additionalPropertiesMergeAndRenderAsJsonThatParsesBack() {
        JobDefinition jobDefinition = jobDefinition("{ a { b = 1, c = 2 } }");
        // Merging keeps a.c = 2 and replaces a.b with 5. A later null value leaves the merged
        // properties unchanged, as the copy shows.
        jobDefinition.setAdditionalPropsValue("{ a { b = 5 } }");
        jobDefinition.setAdditionalProp("d.e", "x");
        jobDefinition.setAdditionalPropsValue(null);

        // The rendered value is parsed again by a new JobDefinition, proving the output
        // round-trips.
        JobDefinition copy = jobDefinition(jobDefinition.getAdditionalPropsValue());
        assertEquals(5, copy.getAdditionalProps().getInt("a.b"));
        assertEquals(2, copy.getAdditionalProps().getInt("a.c"));
        assertEquals("x", copy.getAdditionalProps().getString("d.e"));
    }

    @Test
    void nextJobsToTriggerOnSuccessComeFromTheTriggerJobsObject() {
        JobDefinition jobDefinition = jobDefinition("cittaAgent.launcher.jobEventHandlers.onSuccess.triggerJobs "
                + "{ first { jdCode = jd2 }, second { jdCode = jd3 } }");
        // The names are sorted because the order of the entries under triggerJobs is not asserted.
        // Without that path, the list is empty.
        assertEquals(List.of("jd2", "jd3"), jobDefinition.getJobsToTriggerOnFinishedState().stream()
                .map(NextJobVO::getJdCode).sorted().collect(Collectors.toList()));
        assertEquals(List.of(), jobDefinition("{}").getJobsToTriggerOnFinishedState());
    }

    @Test
    void affinityLabelIsTheConfiguredOneOrTheDefault() {
        assertEquals("gpu", jobDefinition("cittaAgent.launcher.affinity { label = gpu }").getAffinityLabel().getString("label"));
        assertEquals(SWLHAffinityUtils.DEFAULT_AFFINITY_LABEL, jobDefinition(null).getAffinityLabel().getString("label"));
        JobDefinition withoutProps = jobDefinition(null);
        // With the properties set to null, the label is the default affinity config on an empty
        // config.
        withoutProps.setAdditionalProps(null);
        assertEquals(ConfigFactory.empty().withFallback(SWLHAffinityUtils.getDefaultAsAffinityConfig()), withoutProps.getAffinityLabel());
    }
}
