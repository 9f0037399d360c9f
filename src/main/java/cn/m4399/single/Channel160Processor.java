package cn.m4399.single;

/**
 * Channel 160: pays on the channel's payment page like channel 77.
 */
public class Channel160Processor extends Channel77Processor {
}
