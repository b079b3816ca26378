/*
 * Three font-size choices: the same index in both arrays describes one size, running from large at
 * 0 to small at 2.
 */
package com.sydara.dgwq.tool;

/**
 * 字体大小：下标 0 大、1 中、2 小，int_sizes 为字号（sp），str_sizes 为选项文字。
 */
public class Type {
	public static int[] int_sizes = { 22, 18, 15 };
	public static String[] str_sizes = { "大", "中", "小" };
}
