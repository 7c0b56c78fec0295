// Stand-in for the host platform's language enum: the languages a request may run in.
package kd.bos.lang;

public enum Lang {
    zh_CN,
    zh_TW,
    en_US
}
