// Stand-in for com.vicmatskiv.pointblank.entity.ProjectileLike: scaffold, members added as the mod uses them.
package com.vicmatskiv.pointblank.entity;

public class ProjectileLike {
}
