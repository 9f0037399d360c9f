package cn.m4399.single;

/**
 * Channel 39: pays on the channel's payment page like channel 77.
 */
public class Channel39Processor extends Channel77Processor {
}
