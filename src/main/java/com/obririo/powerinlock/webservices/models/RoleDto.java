/*
 * Pairs a role name with a list of permission types, each read directly from its JSON key.
 */
package com.obririo.powerinlock.webservices.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RoleDto {
	
	@SerializedName("name")
	private String name;
	
	/**
	 * Null, not empty, when the key is missing, so check it before iterating.
	 */
	@SerializedName("permissionTypes")
	private List<PermissionTypeDto> permissionTypes;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<PermissionTypeDto> getPermissionTypes() {
		return permissionTypes;
	}

	public void setPermissionTypes(List<PermissionTypeDto> permissionTypes) {
		this.permissionTypes = permissionTypes;
	}
}
