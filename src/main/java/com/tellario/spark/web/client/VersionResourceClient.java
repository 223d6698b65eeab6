/*
 * Typed client for the version endpoints of the context app: committing, discarding a draft,
 * listing and looking up version tags, and tagging a version as a release or a branch. Each method
 * fills in a relative URL template, adds path or query parameters, calls an HTTP helper inherited
 * from WebClient against the context app base path, and unwraps the body with getOutput().
 */
package com.tellario.spark.web.client;

import com.tellario.core.model.WebBaseUrl;
import com.tellario.core.model.context.versioning.CommitPacketVO;
import com.tellario.spark.model.context.versioning.CreateVersionTagVO;
import com.tellario.spark.model.context.versioning.Version;
import com.tellario.spark.model.context.versioning.VersionTag;

import java.util.List;

import javax.ws.rs.core.GenericType;

public class VersionResourceClient extends WebClient {

	/**
	 * Defaults to using the proxy.
	 */
	public VersionResourceClient(){
		this(true);
	}
	public VersionResourceClient(boolean useProxy) {
		super(WebBaseUrl.CONTEXT_APP_BASE_PATH, useProxy);
	}

	public Version commitInternal(CommitPacketVO commitPacketVO) {
		final String url = "/version/commit/internal";
		return super.postUrl(url, commitPacketVO, Version.class).getOutput();
	}

	public int discardVersion(Long draftVersionId, CommitPacketVO commitPacketVO) {
		final String url = "/version/discard/{draftVersionId}";
		// The id fills the {draftVersionId} placeholder. The Integer output is unboxed to int, so
		// a null output throws NullPointerException.
		return super.postUrl(url, commitPacketVO, Integer.class, getSinglePathParam("draftVersionId", draftVersionId)).getOutput();
	}

	public List<Version> getAllVersionTags(Long rootDAGContextId, VersionTag.VersionTagType tagType){
		final String url = "/version/tag";
		QueryParamBuilder queryParamBuilder = new QueryParamBuilder();
		// The context filter is sent only when the id is positive. For example, null or 0 leaves
		// the query without rootDAGContextId.
		if(rootDAGContextId != null && rootDAGContextId > 0) queryParamBuilder.withParam("rootDAGContextId", rootDAGContextId);
		// The tag type is sent as its getValue() string, not as the enum name.
		if(tagType != null) queryParamBuilder.withParam("tagType", tagType.getValue());
		// The anonymous GenericType subclass keeps List<Version> at runtime, so elements are read
		// as Version rather than generic maps.
		return getGenericUrl(url, new GenericType<List<Version>>(){}, null, queryParamBuilder.getQueryParams()).getOutput();
	}

	public Version getCurrentVersionTag(Long rootDAGContextId){
		final String url = "/version/current/tag";
		return getUrl(url, Version.class, getSingleQueryParam("rootDAGContextId", rootDAGContextId)).getOutput();
	}

	public Version getTaggedVersionByTagId(long versionTagId){
		final String url = "/version/tag-by-id";
		return getUrl(url, Version.class, getSingleQueryParam("versionTagId", versionTagId)).getOutput();
	}

	public Version tagAsRelease(Long versionId, CreateVersionTagVO createVersionTagVO){
		final String url = "/version/create-release/{versionId}";
		return postUrl(url, createVersionTagVO, Version.class, getSinglePathParam("versionId", versionId), null).getOutput();
	}

	public Version tagAsBranch(Long versionId, CreateVersionTagVO createVersionTagVO){
		final String url = "/version/create-branch/{versionId}";
		// Same as tagAsRelease except for the create-branch path.
		return postUrl(url, createVersionTagVO, Version.class, getSinglePathParam("versionId", versionId), null).getOutput();
	}

}
