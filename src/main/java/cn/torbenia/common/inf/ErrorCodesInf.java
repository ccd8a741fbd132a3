/*
 * Pairs a numeric error code with its text description.
 */
package cn.torbenia.common.inf;

public interface ErrorCodesInf
{
	int getCode();

	String getDescribe();
}
