package cn.torbenia.taskms.devices;

/** Test fixture: the demo driver under the model name "taskms". */
public class Driver extends cn.torbenia.demo.devices.Driver
{
	public Driver()
	{
		super("taskms");
	}
}
