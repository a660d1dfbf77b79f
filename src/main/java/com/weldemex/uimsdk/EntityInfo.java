/*
 * Plain public-field record of an entity's identity, tenant and skill.
 */
package com.weldemex.uimsdk;

public class EntityInfo 
{
	public String Type;
	public String Id;
	public String InstId;
	public String Name;
	public String Skill;
	public String SkillName;
	public String Tenant;
}
