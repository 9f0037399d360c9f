package cn.m4399.single;

/**
 * Channel 126: pays on the channel's payment page like channel 77.
 */
public class Channel126Processor extends Channel77Processor {
}
