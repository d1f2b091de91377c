// Stand-in for Baidu's offline speech recogniser: the result that its callbacks carry.
package com.baidu.aip.asrwakeup3.core.recog;

public class RecogResult {
}
