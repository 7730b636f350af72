Claim the hidden picture piece by piece.
Move with 2, 4, 6 and 8, the arrow keys or the arrows on the screen. 1, 3, 7 and 9 move on a diagonal.
Leave the border to draw a line. When the line reaches claimed ground again, the side with fewer enemies is claimed and shows its part of the picture.
Claim 90 percent of the field to finish a level. Every third level needs only 80 percent.
An enemy that touches your line, a missile or running out of time costs a life. Enemies caught in claimed ground give 100 points.
On every third level the last enemy is a cutter. It stops and fires missiles in four directions. Catching it gives 500 points.
Bonuses appear at enemies from time to time: 500 points, an extra life, a shield for 10 seconds or 15 more seconds.
Press a soft key or the back button to pause.
Each finished level opens its picture in the gallery.
