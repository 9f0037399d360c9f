package cn.m4399.single;

/**
 * Channel 54: pays on the channel's payment page like channel 77.
 */
public class Channel54Processor extends Channel77Processor {
}
