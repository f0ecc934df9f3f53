<?xml version="1.0" encoding="UTF-8"?>
<gan>
	<request>http://media.ads.example/ads.xml?key={devkey}&amp;type={type}&amp;{info}&amp;cb={random}&amp;cs={checksum}</request>
	<impression>http://media.ads.example/track?gan=impression&amp;zone={zoneid}&amp;ad={adid}{add-impression}&amp;cb={random}</impression>
	<vastEvent>http://media.ads.example/track?gan=event&amp;name={eventname}&amp;zone={zoneid}&amp;ad={adid}{add-vastevent}&amp;cb={random}</vastEvent>
	<click>http://media.ads.example/track?gan=click&amp;zone={zoneid}&amp;ad={adid}{add-click}&amp;cb={random}</click>
	<empty>http://media.ads.example/track?gan=empty&amp;zone={zoneid}&amp;ad={adid}&amp;cb={random}</empty>
</gan>
