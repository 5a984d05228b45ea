/*
 * Shared column-name constant for the stat tables, inherited by every implementer.
 */
package com.velberia.KSO.stat.tables;

public interface Table
{
  /**
   * 所有数据表都包含此ID字段
   */
  public final static String ID = "_id";
}
