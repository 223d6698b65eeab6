/*
 * Holds one job's schedule, ids and names plus a free-form Typesafe Config of extra properties.
 * Jackson sees that config only as the rendered string additionalPropsValue, because the Config
 * accessors are marked @JsonIgnore. The constructor and setAdditionalPropsValue parse such a
 * string and merge it over the current config. Two readers take fixed paths out of it: the
 * follow-up job list and the affinity subtree, each with an empty or default fallback.
 */
package com.tellario.spark.model.exec;

import com.tellario.core.model.BaseCoreEntity;
import com.tellario.core.model.VersionedEntity;
import com.tellario.util.SWLHAffinityUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigRenderOptions;
import com.typesafe.config.ConfigValueFactory;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class JobDefinition extends VersionedEntity {
    private long persistedFilterId;
    private String schedule;
    private String name;
    private long rootDagContextId;
    private OffsetDateTime lastExecutionTime;
    private String filterName;
    /**
     * Starts as an empty config, so the readers and setAdditionalPropsValue work before anything
     * is set; only setAdditionalProps(null) makes it null.
     */
    private Config additionalProps = ConfigFactory.empty();
    /**
     * This is an instance field, not a static one, and Jackson ignores it; its dotted path names
     * the subtree that getAffinityLabel returns.
     */
    @JsonIgnore
    public final String CAPABILITY_ASKS_CONFIG_KEY = "cittaAgent.launcher.affinity";
    private long instanceId;
    private boolean isAsset;

    public JobDefinition() {
    }

    public JobDefinition(Long id, long persistedFilterId, String schedule, String name,
                         long rootDagContextId, OffsetDateTime lastExecutionTime, String filterName, String additionalProps,
                         String jdCode, long instanceId, boolean isAsset) {
        super(id, jdCode);
        this.persistedFilterId = persistedFilterId;
        this.schedule = schedule;
        this.name = name;
        this.rootDagContextId = rootDagContextId;
        this.lastExecutionTime = lastExecutionTime;
        this.filterName = filterName;
        this.instanceId = instanceId;
        this.isAsset = isAsset;
        // Runs after the field initializer, so a non-null string is merged over the empty config
        // and a null one leaves it empty.
        setAdditionalPropsValue(additionalProps);
    }

    public OffsetDateTime getLastExecutionTime() {
        return lastExecutionTime;
    }

    public void setLastExecutionTime(OffsetDateTime lastExecutionTime) {
        this.lastExecutionTime = lastExecutionTime;
    }

    public long getPersistedFilterId() {
        return persistedFilterId;
    }

    public void setPersistedFilterId(long persistedFilterId) {
        this.persistedFilterId = persistedFilterId;
    }

    public String getSchedule() {
        return schedule;
    }

    public void setSchedule(String schedule) {
        this.schedule = schedule;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getRootDagContextId() {
        return rootDagContextId;
    }

    public void setRootDagContextId(long rootDagContextId) {
        this.rootDagContextId = rootDagContextId;
    }

    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    /**
     * Config is immutable, so withValue returns a new config that replaces the field. A dotted
     * path builds nesting: path "a.b" with value "x" yields {a:{b:"x"}}, and other keys stay.
     */
    public void setAdditionalProp(String path, String value) {
        setAdditionalProps(getAdditionalProps().withValue(path, ConfigValueFactory.fromAnyRef(value)));
    }

    /**
     * Renders the whole tree as formatted JSON without comments or origin notes;
     * setAdditionalPropsValue can parse this string back.
     */
    public String getAdditionalPropsValue() {
        return getAdditionalProps().root().render(ConfigRenderOptions.concise().setFormatted(true));
    }

    public void setAdditionalPropsValue(String additionalProps) {
        if (additionalProps != null) {
            // Keys from the parsed string win, and keys found only in the current config are kept:
            // current {a:1,b:2} merged with "{a:3}" becomes {a:3,b:2}. A malformed string makes
            // parseString throw before the field changes.
            setAdditionalProps(ConfigFactory.parseString(additionalProps).withFallback(getAdditionalProps()));
        }
    }

    @JsonIgnore
    public Config getAdditionalProps() {
        return additionalProps;
    }

    @JsonIgnore
    public void setAdditionalProps(Config additionalProps) {
        this.additionalProps = additionalProps;
    }

    @JsonIgnore
    public List<NextJobVO> getJobsToTriggerOnFinishedState() {
        return getJobsToTriggerOnFinishedState(getAdditionalProps());
    }

    /**
     * Static, so it reads any config, not just this job's. Each value under the path becomes a
     * NextJobVO and the keys naming those values are dropped; a missing path gives a new empty
     * list, not null.
     */
    public static List<NextJobVO> getJobsToTriggerOnFinishedState(Config additionalProps) {
        String nextJobsListKey = "cittaAgent.launcher.jobEventHandlers.onSuccess.triggerJobs";
        if (additionalProps.hasPath(nextJobsListKey)) {
            ConfigObject nextJobsListConfigObject = additionalProps.getObject(nextJobsListKey);
            // getObject throws if the path holds a non-object, and the cast throws if any entry
            // under it is not an object.
            return nextJobsListConfigObject.values()
                    .stream()
                    .map(nextJobVOConfigObject -> (NextJobVO) BaseCoreEntity.fromConfig(((ConfigObject) nextJobVOConfigObject).toConfig(),
                            NextJobVO.class))
                    .collect(Collectors.toList());
        } else {
            return new ArrayList<>();
        }
    }

    public String getJdCode() {
        return super.getEntityCode();
    }

    public void setJdCode(String jdCode) {
        super.setEntityCode(jdCode);
    }

    /**
     * Returns the subtree at CAPABILITY_ASKS_CONFIG_KEY, or the default affinity config when props
     * are null or the path is absent; getConfig throws if that path holds a non-object.
     */
    @JsonIgnore
    public Config getAffinityLabel() {
        Config additionalProps = getAdditionalProps();
        if(additionalProps == null) {
            return SWLHAffinityUtils.getDefaultAsAffinityConfig();
        }
        if(additionalProps.hasPath(CAPABILITY_ASKS_CONFIG_KEY) == false) {
            return SWLHAffinityUtils.getDefaultAsAffinityConfig();
        }
        return additionalProps.getConfig(CAPABILITY_ASKS_CONFIG_KEY);
    }

    /**
     * Kept apart from additionalProps: it starts at the default label and changes only through its
     * setter, never through getAffinityLabel.
     */
    private String labelForAffinityBeingAsked =SWLHAffinityUtils.DEFAULT_AFFINITY_LABEL;
    public void setLabelForAffinityBeingAsked(String labelForAffinityBeingAsked) {
        this.labelForAffinityBeingAsked = labelForAffinityBeingAsked;
    }
    public String getLabelForAffinityBeingAsked() {
        return labelForAffinityBeingAsked;
    }

    public long getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(long instanceId) {
        this.instanceId = instanceId;
    }

    public boolean isAsset() {
        return isAsset;
    }

    public void setAsset(boolean asset) {
        isAsset = asset;
    }
}
